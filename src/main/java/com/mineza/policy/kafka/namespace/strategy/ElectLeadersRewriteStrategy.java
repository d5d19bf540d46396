/*
 * Restricts leader elections to namespace topics. A request that names partitions has each topic
 * prefixed and gets a response action that strips the prefix and removes results for topics
 * outside the namespace. A request with no partition list is refused before anything is
 * registered.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ElectLeadersRequest;
import org.apache.kafka.common.requests.ElectLeadersResponse;

public class ElectLeadersRewriteStrategy implements RewriteStrategy<
    ElectLeadersRequest,
    ElectLeadersResponse
> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        final ElectLeadersRequest req = castRequest(ctx);
        // A null topicPartitions list means every partition; an empty list is not null, so it goes
        // down the rewrite path.
        final boolean electAll = req.data().topicPartitions() == null;

        if (!electAll) {
            req
                .data()
                .topicPartitions()
                .forEach(tp ->
                    tp.setTopic(ResourceNameRewriter.addPrefix(tp.topic(), prefix))
                );
            ctx.request().notifyChange();
        } else {
            // Electing every partition would reach topics outside the namespace, so it is refused.
            throw Errors.CLUSTER_AUTHORIZATION_FAILED.exception();
        }

        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            final ElectLeadersResponse resp = castResponse(ctx);
            resp
                .data()
                .replicaElectionResults()
                .removeIf(result -> {
                    final String stripped = ResourceNameRewriter.stripPrefix(result.topic(), prefix);
                    if (stripped != null) {
                        result.setTopic(stripped);
                        return false;
                    }
                    return true;
                });
            ctx.response().notifyChange();
        });
    }
}
