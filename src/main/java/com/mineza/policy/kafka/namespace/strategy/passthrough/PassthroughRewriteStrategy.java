/*
 * A strategy that does nothing in either direction: the request reaches the broker exactly as the
 * client sent it, and the response step completes at once with no edits.
 */
package com.mineza.policy.kafka.namespace.strategy.passthrough;

import com.mineza.policy.kafka.namespace.strategy.RewriteStrategy;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;

/**
 * For APIs that carry no namespaced names: the request is forwarded as sent and the response is
 * left untouched.
 */
public final class PassthroughRewriteStrategy implements RewriteStrategy<AbstractRequest, AbstractResponse> {

    /**
     * One shared instance serves every API mapped here, since the class has no fields.
     */
    public static final PassthroughRewriteStrategy INSTANCE = new PassthroughRewriteStrategy();

    private PassthroughRewriteStrategy() {}

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        // Nothing to rewrite: no notifyChange and no response action.
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        // An already-completed Completable, so the response pipeline goes on with no asynchronous
        // work.
        return Completable.complete();
    }
}
