/*
 * Namespaces an offset-commit exchange. rewriteRequest passes the consumer group id and every
 * topic name through ResourceNameRewriter.addPrefix. It then registers rewriteResponse on the
 * broker's reply with the same prefix, where each topic name goes back through stripPrefixOrKeep.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.OffsetCommitRequest;
import org.apache.kafka.common.requests.OffsetCommitResponse;

public class OffsetCommitRewriteStrategy implements RewriteStrategy<OffsetCommitRequest, OffsetCommitResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        OffsetCommitRequest req = castRequest(ctx);

        // Rewrite group id
        req.data().setGroupId(ResourceNameRewriter.addPrefix(req.data().groupId(), prefix));

        // Rewrite topic names
        req.data().topics().forEach(t -> t.setName(ResourceNameRewriter.addPrefix(t.name(), prefix)));

        // Called only after every rename, so the context learns that the wrapped request was
        // changed in place.
        ctx.request().notifyChange();

        // The lambda captures prefix, so the reply is rewritten with the value used on the
        // request.
        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            OffsetCommitResponse resp = castResponse(ctx);
            resp
                .data()
                .topics()
                .forEach(topicResp -> topicResp.setName(ResourceNameRewriter.stripPrefixOrKeep(topicResp.name(), prefix)));
            // Runs inside the deferred Runnable, so renaming happens only once the Completable is
            // subscribed.
            ctx.response().notifyChange();
        });
    }
}
