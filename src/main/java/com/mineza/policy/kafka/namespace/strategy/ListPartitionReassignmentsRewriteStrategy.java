package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.ListPartitionReassignmentsRequest;
import org.apache.kafka.common.requests.ListPartitionReassignmentsResponse;

/**
 * Rewrites a ListPartitionReassignments request and filters its response.
 * <p>
 * A {@code null} topics list asks for every reassignment and is forwarded
 * unchanged; an explicit list gets the namespace prefix on each topic name.
 * The response keeps only topics inside the namespace, with the prefix
 * stripped.
 */
public class ListPartitionReassignmentsRewriteStrategy
    implements RewriteStrategy<ListPartitionReassignmentsRequest, ListPartitionReassignmentsResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        ListPartitionReassignmentsRequest req = castRequest(ctx);
        // Null asks for all reassignments and is left null; there is nothing to prefix, and the
        // response filter narrows the result.
        boolean listAll = req.data().topics() == null;
        if (!listAll) {
            req.data().topics().forEach(t -> t.setName(ResourceNameRewriter.addPrefix(t.name(), prefix)));
            ctx.request().notifyChange();
        }
        // Registered in both cases, so listed topics get stripped and list-all results get
        // filtered.
        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            ListPartitionReassignmentsResponse resp = castResponse(ctx);
            resp
                .data()
                .topics()
                .removeIf(topicResp -> {
                    String stripped = ResourceNameRewriter.stripPrefix(topicResp.name(), prefix);
                    if (stripped != null) {
                        topicResp.setName(stripped);
                        return false;
                    }
                    return true;
                });
            ctx.response().notifyChange();
        });
    }
}
