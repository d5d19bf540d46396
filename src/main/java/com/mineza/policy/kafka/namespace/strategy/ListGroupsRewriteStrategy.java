package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.ListGroupsRequest;
import org.apache.kafka.common.requests.ListGroupsResponse;

/**
 * Filters a ListGroups response.
 * <p>
 * The request carries no group names, so only the response is rewritten:
 * groups whose id starts with the namespace prefix are kept with the prefix
 * stripped; all other groups are removed.
 */
public class ListGroupsRewriteStrategy implements RewriteStrategy<ListGroupsRequest, ListGroupsResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        // The request has nothing to prefix, so only the response action is registered.
        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            ListGroupsResponse resp = castResponse(ctx);
            // Removal runs first, so stripPrefix only sees ids that carry the prefix and no group
            // is shown unprefixed.
            resp.data().groups().removeIf(g -> !ResourceNameRewriter.hasPrefix(g.groupId(), prefix));
            resp.data().groups().forEach(g -> g.setGroupId(ResourceNameRewriter.stripPrefix(g.groupId(), prefix)));
            ctx.response().notifyChange();
        });
    }
}
