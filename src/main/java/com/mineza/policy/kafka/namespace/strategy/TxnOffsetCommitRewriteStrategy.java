/*
 * Namespaces a transactional offset commit. The transactional id and the group id, each only when
 * non-empty, and every topic name are passed through addPrefix before forwarding. The registered
 * reply action keeps only topic entries whose names stripPrefix resolves, renames them in place,
 * and drops the rest.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.TxnOffsetCommitRequest;
import org.apache.kafka.common.requests.TxnOffsetCommitResponse;

public class TxnOffsetCommitRewriteStrategy implements RewriteStrategy<TxnOffsetCommitRequest, TxnOffsetCommitResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        TxnOffsetCommitRequest req = castRequest(ctx);

        // Rewrite transactional ID
        String transactionalId = req.data().transactionalId();
        // Null or empty ids are skipped so a missing id never gains a prefix; the group id below
        // follows the same rule.
        if (transactionalId != null && !transactionalId.isEmpty()) {
            req.data().setTransactionalId(ResourceNameRewriter.addPrefix(transactionalId, prefix));
        }

        // Rewrite group ID
        String groupId = req.data().groupId();
        if (groupId != null && !groupId.isEmpty()) {
            req.data().setGroupId(ResourceNameRewriter.addPrefix(groupId, prefix));
        }

        // Rewrite topic names
        req.data().topics().forEach(t -> t.setName(ResourceNameRewriter.addPrefix(t.name(), prefix)));

        ctx.request().notifyChange();

        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            TxnOffsetCommitResponse resp = castResponse(ctx);
            resp
                .data()
                .topics()
                .removeIf(topic -> {
                    String stripped = ResourceNameRewriter.stripPrefix(topic.name(), prefix);
                    if (stripped != null) {
                        topic.setName(stripped);
                        return false;
                    }
                    return true;
                });
            ctx.response().notifyChange();
        });
    }
}
