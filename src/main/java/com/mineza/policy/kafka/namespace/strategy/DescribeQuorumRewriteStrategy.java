/*
 * Scopes a quorum description to a namespace by pairing an in-place request edit with a deferred
 * response edit registered through addActionOnResponse. In the response, topics that stripPrefix
 * rejects are removed rather than passed through, so the answer can list fewer topics than the
 * broker returned.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.DescribeQuorumRequest;
import org.apache.kafka.common.requests.DescribeQuorumResponse;

/**
 * Rewrite strategy for DescribeQuorum.
 * Adds/strips namespace prefix from topicName in both request and response.
 */
public class DescribeQuorumRewriteStrategy implements RewriteStrategy<DescribeQuorumRequest, DescribeQuorumResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        final DescribeQuorumRequest req = castRequest(ctx);
        req
            .data()
            .topics()
            .forEach(t -> t.setTopicName(ResourceNameRewriter.addPrefix(t.topicName(), prefix)));
        ctx.request().notifyChange();

        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            final DescribeQuorumResponse resp = castResponse(ctx);
            resp
                .data()
                .topics()
                .removeIf(t -> {
                    // The predicate returns true, which drops the entry, only when stripPrefix
                    // returned null; otherwise the stripped name is kept.
                    final String stripped = ResourceNameRewriter.stripPrefix(t.topicName(), prefix);
                    if (stripped != null) {
                        t.setTopicName(stripped);
                        return false;
                    }
                    return true;
                });
            ctx.response().notifyChange();
        });
    }
}
