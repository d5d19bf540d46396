/*
 * Prefixes every topic name in a partition-reassignment request. On the response it strips the
 * prefix again and drops any topic response whose name cannot be stripped, so the client only sees
 * results for names within its namespace.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.AlterPartitionReassignmentsRequest;
import org.apache.kafka.common.requests.AlterPartitionReassignmentsResponse;

public class AlterPartitionReassignmentsRewriteStrategy
    implements RewriteStrategy<AlterPartitionReassignmentsRequest, AlterPartitionReassignmentsResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        var req = castRequest(ctx);
        req.data().topics().forEach(t -> t.setName(ResourceNameRewriter.addPrefix(t.name(), prefix)));
        ctx.request().notifyChange();
        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            var resp = castResponse(ctx);
            // removeIf edits the response list in place. The lambda renames kept entries as a side
            // effect and returns true only for entries to drop.
            resp.data().responses().removeIf(topicResp -> {
                var stripped = ResourceNameRewriter.stripPrefix(topicResp.name(), prefix);
                if (stripped != null) {
                    topicResp.setName(stripped);
                    return false; // keep
                }
                return true; // remove
            });
            // Marked changed even when no entry was renamed or removed.
            ctx.response().notifyChange();
        });
    }
}
