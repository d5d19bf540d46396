/*
 * Namespaces an offsets-for-leader-epoch exchange, which carries topic names but no group id. Each
 * request topic is passed through addPrefix. The registered reply action then passes each response
 * topic through stripPrefixOrKeep with the same captured prefix.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.OffsetsForLeaderEpochRequest;
import org.apache.kafka.common.requests.OffsetsForLeaderEpochResponse;

public class OffsetForLeaderEpochRewriteStrategy implements RewriteStrategy<OffsetsForLeaderEpochRequest, OffsetsForLeaderEpochResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        OffsetsForLeaderEpochRequest req = castRequest(ctx);

        // This message exposes names through topic() and setTopic() rather than the name() and
        // setName() used elsewhere.
        req.data().topics().forEach(t -> t.setTopic(ResourceNameRewriter.addPrefix(t.topic(), prefix)));

        ctx.request().notifyChange();

        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        // fromRunnable defers the renaming until the returned Completable is subscribed.
        return Completable.fromRunnable(() -> {
            OffsetsForLeaderEpochResponse resp = castResponse(ctx);
            resp
                .data()
                .topics()
                .forEach(topicResp -> topicResp.setTopic(ResourceNameRewriter.stripPrefixOrKeep(topicResp.topic(), prefix)));
            ctx.response().notifyChange();
        });
    }
}
