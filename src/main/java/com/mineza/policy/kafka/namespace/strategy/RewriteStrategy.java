package com.mineza.policy.kafka.namespace.strategy;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;

/**
 * Strategy interface for rewriting Kafka requests and responses with namespace prefix.
 * Each Kafka API operation has a dedicated implementation.
 *
 * @param <TReq>  the request type
 * @param <TResp> the response type
 */
public interface RewriteStrategy<TReq extends AbstractRequest, TResp extends AbstractResponse> {
    /**
     * Intercepts Kafka request and rewrites resource names to have translated/prefixed topic names.
     * Subclasses must also install the response interception action to strip prefixes from response topic names.
     *
     * @param ctx              the Kafka execution context
     * @param prefix           the namespace prefix, separator included (e.g., "tenantA.")
     */
    void rewriteRequest(KafkaExecutionContext ctx, String prefix);

    /**
     * Removes external namespace from response topic names back to external names before
     * sending back to client.
     *
     * @param ctx             the Kafka execution context
     * @param prefix          the namespace prefix, separator included (e.g., "tenantA.")
     * @return a Completable that strips prefixes from response
     */
    Completable rewriteResponse(KafkaExecutionContext ctx, String prefix);

    /**
     * Unchecked cast: because of erasure, a delegate of the wrong type fails with
     * ClassCastException only where the result is used as the concrete request type.
     */
    @SuppressWarnings("unchecked")
    default TReq castRequest(KafkaExecutionContext ctx) {
        return (TReq) ctx.request().delegate();
    }

    /**
     * Same rule for responses; implementations call it from the action registered in
     * rewriteRequest, once ctx.response() holds the broker reply.
     */
    @SuppressWarnings("unchecked")
    default TResp castResponse(KafkaExecutionContext ctx) {
        return (TResp) ctx.response().delegate();
    }
}
