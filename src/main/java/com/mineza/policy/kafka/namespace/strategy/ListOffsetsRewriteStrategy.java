package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.ListOffsetsRequest;
import org.apache.kafka.common.requests.ListOffsetsResponse;

/**
 * Rewrites the topic names in a ListOffsets request.
 * <p>
 * Every requested topic gets the namespace prefix. On the response, the prefix
 * is stripped from each topic name; names without the prefix are kept as is.
 */
public class ListOffsetsRewriteStrategy implements RewriteStrategy<ListOffsetsRequest, ListOffsetsResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        ListOffsetsRequest req = castRequest(ctx);
        // Every topic is prefixed unconditionally, so the request is always flagged as changed.
        req.data().topics().forEach(t -> t.setName(ResourceNameRewriter.addPrefix(t.name(), prefix)));
        ctx.request().notifyChange();
        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            ListOffsetsResponse resp = castResponse(ctx);
            // No topic is dropped here: names without the prefix pass through unchanged, unlike
            // the Metadata filter.
            resp.data().topics().forEach(topicResp -> topicResp.setName(ResourceNameRewriter.stripPrefixOrKeep(topicResp.name(), prefix)));
            ctx.response().notifyChange();
        });
    }
}
