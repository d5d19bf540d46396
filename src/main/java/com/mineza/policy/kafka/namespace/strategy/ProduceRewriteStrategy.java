/*
 * Namespaces a produce exchange. The transactional id, when set, and every topic name in the
 * request are passed through addPrefix before forwarding. rewriteResponse is attached to the reply
 * so that each per-topic response name goes through stripPrefixOrKeep with the same prefix.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.ProduceRequest;
import org.apache.kafka.common.requests.ProduceResponse;

public class ProduceRewriteStrategy implements RewriteStrategy<ProduceRequest, ProduceResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        ProduceRequest req = castRequest(ctx);

        // Rewrite transactional ID if present
        String txnId = req.data().transactionalId();
        // A null or empty id is left untouched, so a request without a transactional id never
        // gains one made from the prefix alone.
        if (txnId != null && !txnId.isEmpty()) {
            req.data().setTransactionalId(ResourceNameRewriter.addPrefix(txnId, prefix));
        }

        // Rewrite topic names
        req
            .data()
            .topicData()
            .forEach(td -> {
                td.setName(ResourceNameRewriter.addPrefix(td.name(), prefix));
            });

        ctx.request().notifyChange();

        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            ProduceResponse resp = castResponse(ctx);
            resp
                .data()
                .responses()
                .forEach(topicResp -> {
                    topicResp.setName(ResourceNameRewriter.stripPrefixOrKeep(topicResp.name(), prefix));
                });
            // Signals the change only after every response entry has been renamed.
            ctx.response().notifyChange();
        });
    }
}
