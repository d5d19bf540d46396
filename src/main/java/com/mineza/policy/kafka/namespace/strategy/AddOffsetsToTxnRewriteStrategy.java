/*
 * Puts the namespace prefix on the transactional ID and the consumer group ID of a request that
 * adds a group's offsets to a transaction. The response carries no names and passes through
 * unchanged.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.AddOffsetsToTxnRequest;
import org.apache.kafka.common.requests.AddOffsetsToTxnResponse;

public class AddOffsetsToTxnRewriteStrategy implements RewriteStrategy<AddOffsetsToTxnRequest, AddOffsetsToTxnResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        var req = castRequest(ctx);
        var txId = req.data().transactionalId();
        // Null or empty IDs are left as they are, so addPrefix only ever receives a non-empty ID;
        // the group ID below follows the same rule.
        if (txId != null && !txId.isEmpty()) {
            req.data().setTransactionalId(ResourceNameRewriter.addPrefix(txId, prefix));
        }
        var groupId = req.data().groupId();
        if (groupId != null && !groupId.isEmpty()) {
            req.data().setGroupId(ResourceNameRewriter.addPrefix(groupId, prefix));
        }
        ctx.request().notifyChange();
        // The response pass is registered even though it completes immediately, keeping the same
        // request-then-response flow as the other strategies.
        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    // AddOffsetsToTxnResponse has no resource names in its data.
    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.complete();
    }
}
