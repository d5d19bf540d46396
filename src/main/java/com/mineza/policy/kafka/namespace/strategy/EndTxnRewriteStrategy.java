/*
 * Adds the namespace prefix to the transactional id of an EndTxn request when one is present, then
 * marks the request changed and schedules a response step that finishes at once.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.EndTxnRequest;
import org.apache.kafka.common.requests.EndTxnResponse;

/**
 * Rewrites the {@code transactional_id} of an EndTxn request.
 * <p>
 * The response carries no name fields, so no response rewriting is needed.
 */
public class EndTxnRewriteStrategy implements RewriteStrategy<EndTxnRequest, EndTxnResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        EndTxnRequest req = castRequest(ctx);
        String transactionalId = req.data().transactionalId();

        // A null or empty id is forwarded as is, with no prefix added.
        if (transactionalId != null && !transactionalId.isEmpty()) {
            req.data().setTransactionalId(ResourceNameRewriter.addPrefix(transactionalId, prefix));
        }
        // Runs even when the id was left untouched, so the request is flagged as changed on every
        // call.
        ctx.request().notifyChange();
        // Registered for every request; rewriteResponse completes without touching the reply.
        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.complete();
    }
}
