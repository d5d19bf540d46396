/*
 * Namespaces consumer-group deletion. rewriteRequest prefixes every requested group id in place
 * and registers rewriteResponse, which runs once the broker answers and strips the prefix from
 * each result's group id. Both steps must use the same prefix, or clients would see names they
 * never sent.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.DeleteGroupsRequest;
import org.apache.kafka.common.requests.DeleteGroupsResponse;

public class DeleteGroupsRewriteStrategy implements RewriteStrategy<DeleteGroupsRequest, DeleteGroupsResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        final DeleteGroupsRequest req = castRequest(ctx);
        // replaceAll edits the request's own list, so no new list has to be set back on the data.
        req.data().groupsNames().replaceAll(groupId -> ResourceNameRewriter.addPrefix(groupId, prefix));
        ctx.request().notifyChange();

        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            final DeleteGroupsResponse resp = castResponse(ctx);
            resp
                .data()
                .results()
                .forEach(result -> result.setGroupId(ResourceNameRewriter.stripPrefixOrKeep(result.groupId(), prefix)));
            ctx.response().notifyChange();
        });
    }
}
