/*
 * Namespaces the transactional IDs and topic names in a request that adds partitions to
 * transactions, and reverses that on the response. The request shape depends on the API version:
 * version 4 and above batches several transactions, each with its own ID and topics, while older
 * versions carry one ID and one topic list at the top level. The response pass tells the two
 * shapes apart by whether the batched results list is non-empty. It strips the prefix from names
 * and reports every partition of a topic whose prefix cannot be stripped as
 * UNKNOWN_TOPIC_OR_PARTITION.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AddPartitionsToTxnRequest;
import org.apache.kafka.common.requests.AddPartitionsToTxnResponse;

public class AddPartitionsToTxnRewriteStrategy
    implements RewriteStrategy<AddPartitionsToTxnRequest, AddPartitionsToTxnResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        var req = castRequest(ctx);
        // The version decides which fields exist on the request, so it chooses between the
        // per-transaction entries and the top-level v3 fields.
        if (req.version() >= 4) {
            req.data().transactions().forEach(txn -> {
                var txId = txn.transactionalId();
                // Blank transactional IDs are kept as sent, while topic names on the next line are
                // prefixed without such a check.
                if (txId != null && !txId.isEmpty()) {
                    txn.setTransactionalId(ResourceNameRewriter.addPrefix(txId, prefix));
                }
                txn.topics().forEach(t -> t.setName(ResourceNameRewriter.addPrefix(t.name(), prefix)));
            });
        } else {
            var txId = req.data().v3AndBelowTransactionalId();
            if (txId != null && !txId.isEmpty()) {
                req.data().setV3AndBelowTransactionalId(ResourceNameRewriter.addPrefix(txId, prefix));
            }
            req.data().v3AndBelowTopics().forEach(t -> t.setName(ResourceNameRewriter.addPrefix(t.name(), prefix)));
        }
        ctx.request().notifyChange();
        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            var resp = castResponse(ctx);

            // A null or empty batched list is taken as the older response shape, so the v3 topic
            // results are handled instead.
            if (resp.data().resultsByTransaction() != null && !resp.data().resultsByTransaction().isEmpty()) {
                // v4+: strip namespace prefix from results (keyed by transactional ID + topic).
                resp.data().resultsByTransaction().forEach(result -> {
                    var strippedTxId = ResourceNameRewriter.stripPrefix(result.transactionalId(), prefix);
                    // A null strip result leaves the transactional ID exactly as the broker
                    // returned it.
                    if (strippedTxId != null) {
                        result.setTransactionalId(strippedTxId);
                    }

                    result
                        .topicResults()
                        .forEach(topicResult -> {
                            var strippedTopic = ResourceNameRewriter.stripPrefix(topicResult.name(), prefix);
                            if (strippedTopic != null) {
                                topicResult.setName(strippedTopic);
                            } else {
                                // The topic keeps the name the broker returned, but each of its
                                // partitions gets an UNKNOWN_TOPIC_OR_PARTITION error code, so the
                                // client sees an error instead of a result for a name outside its
                                // namespace.
                                topicResult
                                    .resultsByPartition()
                                    .forEach(p -> p.setPartitionErrorCode(Errors.UNKNOWN_TOPIC_OR_PARTITION.code()));
                            }
                        });
                });
            } else {
                // v3 and below: strip namespace prefix from results.
                resp.data().resultsByTopicV3AndBelow().forEach(topicResult -> {
                    var strippedTopic = ResourceNameRewriter.stripPrefix(topicResult.name(), prefix);
                    if (strippedTopic != null) {
                        topicResult.setName(strippedTopic);
                    } else {
                        topicResult
                            .resultsByPartition()
                            .forEach(p -> p.setPartitionErrorCode(Errors.UNKNOWN_TOPIC_OR_PARTITION.code()));
                    }
                });
            }
            // Marked changed unconditionally once either branch finishes, even if no name was
            // altered.
            ctx.response().notifyChange();
        });
    }
}
