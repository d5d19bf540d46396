package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.InitProducerIdRequest;
import org.apache.kafka.common.requests.InitProducerIdResponse;

/**
 * Rewrites the {@code transactional_id} of an InitProducerId request.
 * <p>
 * A null or empty {@code transactional_id} marks an idempotent-only producer;
 * such requests are forwarded unchanged. The response carries no name fields,
 * so no response rewriting is performed.
 */
public class InitProducerIdRewriteStrategy implements RewriteStrategy<InitProducerIdRequest, InitProducerIdResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        InitProducerIdRequest req = castRequest(ctx);
        String transactionalId = req.data().transactionalId();
        // Null and empty are both treated as having no transactional id.
        if (transactionalId == null || transactionalId.isEmpty()) {
            // Idempotent-only producer: no transactional id to translate.
            ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
            return;
        }
        // Only a non-empty transactional id reaches this point, so the request is always flagged
        // as changed here.
        req.data().setTransactionalId(ResourceNameRewriter.addPrefix(transactionalId, prefix));
        ctx.request().notifyChange();
        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        // InitProducerId responses carry only a producer id and epoch, with no names, so there is
        // nothing to strip.
        return Completable.complete();
    }
}
