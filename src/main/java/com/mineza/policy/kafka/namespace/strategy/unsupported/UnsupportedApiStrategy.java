/*
 * A strategy that refuses the request while it is being rewritten, so the request is never
 * forwarded and the client gets Kafka's UNSUPPORTED_VERSION error instead.
 */
package com.mineza.policy.kafka.namespace.strategy.unsupported;

import com.mineza.policy.kafka.namespace.strategy.RewriteStrategy;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;

/**
 * Fallback for every API with no strategy of its own. Such a request can't be confined to the
 * namespace, so it is refused and never reaches the broker.
 */
public final class UnsupportedApiStrategy implements RewriteStrategy<AbstractRequest, AbstractResponse> {

    public static final UnsupportedApiStrategy INSTANCE = new UnsupportedApiStrategy();

    private UnsupportedApiStrategy() {}

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        // Errors.exception() builds the ApiException that belongs to this error code; throwing it
        // ends the rewrite before anything is passed on.
        throw Errors.UNSUPPORTED_VERSION.exception();
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        // Returns a completed Completable and changes no response.
        return Completable.complete();
    }
}
