/*
 * Namespaces consumer-group descriptions. Each requested group id gets the prefix in place, and
 * the response action registered at the end maps every described group's id back through
 * stripPrefixOrKeep. No group is removed, so the response keeps every entry the broker returned.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.DescribeGroupsRequest;
import org.apache.kafka.common.requests.DescribeGroupsResponse;

public class DescribeGroupsRewriteStrategy implements RewriteStrategy<DescribeGroupsRequest, DescribeGroupsResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        final DescribeGroupsRequest req = castRequest(ctx);
        req.data().groups().replaceAll(groupId -> ResourceNameRewriter.addPrefix(groupId, prefix));
        ctx.request().notifyChange();

        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            final DescribeGroupsResponse resp = castResponse(ctx);
            resp
                .data()
                .groups()
                .forEach(group -> {
                    // The result is written back without a null check, so every group stays in the
                    // list.
                    group.setGroupId(ResourceNameRewriter.stripPrefixOrKeep(group.groupId(), prefix));
                });
            ctx.response().notifyChange();
        });
    }
}
