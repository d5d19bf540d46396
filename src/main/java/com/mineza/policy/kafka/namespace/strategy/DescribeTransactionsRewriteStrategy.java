/*
 * Scopes transaction descriptions to a namespace. Non-empty transactional ids are prefixed in the
 * request. In the response, each state whose id stripPrefix accepts gets the stripped id and has
 * its topic list filtered to namespace topics. Every other state is kept but blanked and marked
 * TRANSACTIONAL_ID_NOT_FOUND, so the response keeps one state per entry the broker returned.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.DescribeTransactionsRequest;
import org.apache.kafka.common.requests.DescribeTransactionsResponse;

public class DescribeTransactionsRewriteStrategy implements RewriteStrategy<DescribeTransactionsRequest, DescribeTransactionsResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        final DescribeTransactionsRequest req = castRequest(ctx);
        req
            .data()
            .transactionalIds()
            .replaceAll(id ->
                id != null && !id.isEmpty() ? ResourceNameRewriter.addPrefix(id, prefix) : id
            );
        ctx.request().notifyChange();

        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            final DescribeTransactionsResponse resp = castResponse(ctx);
            resp
                .data()
                .transactionStates()
                .forEach(state -> {
                    // A null result from stripPrefix is what separates out-of-namespace
                    // transactions from in-namespace ones here.
                    final String stripped = ResourceNameRewriter.stripPrefix(state.transactionalId(), prefix);
                    if (stripped != null) {
                        state.setTransactionalId(stripped);
                        // Strip prefix from topic names, dropping topics outside the namespace
                        state
                            .topics()
                            .removeIf(t -> {
                                final String strippedTopic = ResourceNameRewriter.stripPrefix(t.topic(), prefix);
                                if (strippedTopic != null) {
                                    t.setTopic(strippedTopic);
                                    return false;
                                }
                                return true;
                            });
                    } else {
                        // Transaction not in namespace scope — mark as not found
                        state.setTransactionalId("");
                        // The state is changed in place rather than removed, so the position of
                        // each state in the list does not change.
                        state.setErrorCode(Errors.TRANSACTIONAL_ID_NOT_FOUND.code());
                    }
                });
            ctx.response().notifyChange();
        });
    }
}
