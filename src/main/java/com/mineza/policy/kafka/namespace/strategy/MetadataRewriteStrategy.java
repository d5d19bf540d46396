package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;

import org.apache.kafka.common.message.MetadataRequestData;
import org.apache.kafka.common.requests.MetadataRequest;
import org.apache.kafka.common.requests.MetadataResponse;

/**
 * Rewrites the topic names in a Metadata request and filters the response to
 * keep only the in-namespace topics.
 * <p>
 * A null or empty {@code topics} list is forwarded unchanged; otherwise each
 * entry's {@code name} gets the namespace prefix.
 * <p>
 * Responses are filtered topic by topic: a topic whose broker-side name starts
 * with the prefix is kept and stripped; any other topic is dropped from the
 * response array.
 */
public class MetadataRewriteStrategy implements RewriteStrategy<MetadataRequest, MetadataResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        MetadataRequest req = castRequest(ctx);
        List<MetadataRequestData.MetadataRequestTopic> topics = req.data().topics();
        // Null or empty topics: nothing to prefix, the response filter does the narrowing.
        boolean fetchAll = topics == null || topics.isEmpty();
        if (!fetchAll) {
            topics.forEach(t -> t.setName(ResourceNameRewriter.addPrefix(t.name(), prefix)));
            ctx.request().notifyChange();
        }
        // Registered even for fetch-all requests, since those responses list every topic and must
        // be narrowed here.
        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            MetadataResponse resp = castResponse(ctx);
            resp.data().
                topics()
                .removeIf(topicResp -> {
                    // A null strip result means the topic is outside the namespace; returning true
                    // drops it from the response array.
                    String stripped = ResourceNameRewriter.stripPrefix(topicResp.name(), prefix);
                    if (stripped != null) {
                        topicResp.setName(stripped);
                        return false;
                    }
                    return true;
                });
            ctx.response().notifyChange();
        });
    }
}
