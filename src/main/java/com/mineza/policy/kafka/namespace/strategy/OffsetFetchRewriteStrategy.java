/*
 * Namespaces an offset-fetch exchange in both request layouts. Version 8 and later carry a list of
 * groups, each with its own topics, while earlier versions hold one group id and a topic list on
 * the data object. Group ids and topic names are passed through addPrefix. The registered reply
 * action restores group ids, drops each topic entry that fails hasPrefix, and strips the rest.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.OffsetFetchRequest;
import org.apache.kafka.common.requests.OffsetFetchResponse;

/**
 * Handles both versions:
 * - v0-v7: flat data model with direct group/topics fields
 * - v8+: groups[] array model (wraps group info)
 */
public class OffsetFetchRewriteStrategy implements RewriteStrategy<OffsetFetchRequest, OffsetFetchResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        OffsetFetchRequest req = castRequest(ctx);

        // The version picks the layout, and only one branch runs per request.
        if (req.version() >= 8) {
            req
                .data()
                .groups()
                .forEach(group -> {
                    group.setGroupId(ResourceNameRewriter.addPrefix(group.groupId(), prefix));
                    // A null topic list is skipped, but the group id is still prefixed.
                    if (group.topics() != null) {
                        group.topics().forEach(t -> t.setName(ResourceNameRewriter.addPrefix(t.name(), prefix)));
                    }
                });
        } else {
            req.data().setGroupId(ResourceNameRewriter.addPrefix(req.data().groupId(), prefix));
            if (req.data().topics() != null) {
                req.data().topics().forEach(t -> t.setName(ResourceNameRewriter.addPrefix(t.name(), prefix)));
            }
        }

        ctx.request().notifyChange();

        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            OffsetFetchResponse resp = castResponse(ctx);
            resp
                .data()
                .groups()
                .forEach(group -> {
                    group.setGroupId(ResourceNameRewriter.stripPrefixOrKeep(group.groupId(), prefix));
                    // Remove topics that don't match our prefix (from other tenants)
                    group.topics().removeIf(t -> !ResourceNameRewriter.hasPrefix(t.name(), prefix));
                    // Only entries kept by the removeIf above reach stripPrefix, so every name
                    // here has passed hasPrefix.
                    group.topics().forEach(t -> t.setName(ResourceNameRewriter.stripPrefix(t.name(), prefix)));
                });
            // Also handle flat topics field
            resp.data().topics().removeIf(t -> !ResourceNameRewriter.hasPrefix(t.name(), prefix));
            resp.data().topics().forEach(t -> t.setName(ResourceNameRewriter.stripPrefix(t.name(), prefix)));
            ctx.response().notifyChange();
        });
    }
}
