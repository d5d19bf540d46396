/*
 * Namespaces producer-state lookups. Requested topic names get the prefix in place, and the
 * registered response action filters the returned topic list. Entries that stripPrefix accepts are
 * renamed to their client-side name; entries for which it returns null are removed, so only
 * namespace topics reach the client.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.DescribeProducersRequest;
import org.apache.kafka.common.requests.DescribeProducersResponse;

public class DescribeProducersRewriteStrategy implements RewriteStrategy<DescribeProducersRequest, DescribeProducersResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        final DescribeProducersRequest req = castRequest(ctx);
        req.data().topics().forEach(t -> t.setName(ResourceNameRewriter.addPrefix(t.name(), prefix)));
        // notifyChange is called even for an empty topic list, because nothing checks whether any
        // name was edited.
        ctx.request().notifyChange();

        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            final DescribeProducersResponse resp = castResponse(ctx);
            resp
                .data()
                .topics()
                .removeIf(topicResp -> {
                    final String stripped = ResourceNameRewriter.stripPrefix(topicResp.name(), prefix);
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
