/*
 * Scopes log-directory descriptions to a namespace. A null or empty topic list asks for every
 * topic, so it is forwarded unchanged; otherwise each requested topic is prefixed. In both cases
 * the response action strips the prefix inside every log directory and removes the topics whose
 * names lack it.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.DescribeLogDirsRequest;
import org.apache.kafka.common.requests.DescribeLogDirsResponse;

public class DescribeLogDirsRewriteStrategy implements RewriteStrategy<DescribeLogDirsRequest, DescribeLogDirsResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        final DescribeLogDirsRequest req = castRequest(ctx);
        final boolean fetchAll =
            req.data().topics() == null || req.data().topics().isEmpty();
        if (!fetchAll) {
            req.data().topics().forEach(t -> t.setTopic(ResourceNameRewriter.addPrefix(t.topic(), prefix)));
            ctx.request().notifyChange();
        }

        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            final DescribeLogDirsResponse resp = castResponse(ctx);
            resp
                .data()
                .results()
                .forEach(result ->
                    result
                        .topics()
                        .removeIf(topicResp -> {
                            // removeIf drops an entry when the predicate returns true. A null from
                            // stripPrefix marks a topic outside the namespace, while a stripped
                            // name is written back and kept.
                            final String stripped = ResourceNameRewriter.stripPrefix(topicResp.name(), prefix);
                            if (stripped != null) {
                                topicResp.setName(stripped);
                                return false;
                            }
                            return true;
                        })
                );
            ctx.response().notifyChange();
        });
    }
}
