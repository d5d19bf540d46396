/*
 * Namespaces an offset-delete exchange in the same way as offset commits. The group id and each
 * request topic name are passed through addPrefix before the request is forwarded. The registered
 * reply action then sends each response topic name through stripPrefixOrKeep, using the prefix
 * captured at request time.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.OffsetDeleteRequest;
import org.apache.kafka.common.requests.OffsetDeleteResponse;

public class OffsetDeleteRewriteStrategy implements RewriteStrategy<OffsetDeleteRequest, OffsetDeleteResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        OffsetDeleteRequest req = castRequest(ctx);

        // Rewrite group id
        req.data().setGroupId(ResourceNameRewriter.addPrefix(req.data().groupId(), prefix));

        // Rewrite topic names
        req.data().topics().forEach(t -> t.setName(ResourceNameRewriter.addPrefix(t.name(), prefix)));

        // Flags the mutated request only after the group id and all topics are rewritten.
        ctx.request().notifyChange();

        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            OffsetDeleteResponse resp = castResponse(ctx);
            resp
                .data()
                .topics()
                .forEach(topicResp -> topicResp.setName(ResourceNameRewriter.stripPrefixOrKeep(topicResp.name(), prefix)));
            // Marks the reply as changed after every topic entry has been renamed.
            ctx.response().notifyChange();
        });
    }
}
