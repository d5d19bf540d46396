package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.ListTransactionsRequest;
import org.apache.kafka.common.requests.ListTransactionsResponse;

/**
 * Filters a ListTransactions response.
 * <p>
 * The request carries no transactional ids, so only the response is
 * rewritten: transactions whose {@code transactional_id} starts with the
 * namespace prefix are kept with the prefix stripped; all others are removed.
 */
public class ListTransactionsRewriteStrategy implements RewriteStrategy<ListTransactionsRequest, ListTransactionsResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        // The request has no transactional ids to prefix, so only the response is rewritten.
        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            ListTransactionsResponse resp = castResponse(ctx);
            // Removal runs before stripping, so every remaining id carries the prefix and none is
            // shown unprefixed.
            resp.data().transactionStates().removeIf(state -> !ResourceNameRewriter.hasPrefix(state.transactionalId(), prefix));
            resp.data().transactionStates().forEach(state -> state.setTransactionalId(ResourceNameRewriter.stripPrefix(state.transactionalId(), prefix)));
            ctx.response().notifyChange();
        });
    }
}
