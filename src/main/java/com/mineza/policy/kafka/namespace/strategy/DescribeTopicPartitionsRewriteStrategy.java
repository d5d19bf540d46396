/*
 * Namespaces paginated topic-partition descriptions. rewriteRequest prefixes the requested names
 * and the resume cursor, records whether the client asked for all topics, and passes that flag to
 * the private response rewrite through the registered lambda. In fetch-all mode, topics outside
 * the namespace are removed from the page; with an explicit list, names are only mapped back. The
 * returned cursor is then translated so that paging stays inside the namespace.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.message.DescribeTopicPartitionsRequestData;
import org.apache.kafka.common.message.DescribeTopicPartitionsResponseData;
import org.apache.kafka.common.requests.DescribeTopicPartitionsRequest;
import org.apache.kafka.common.requests.DescribeTopicPartitionsResponse;

public class DescribeTopicPartitionsRewriteStrategy implements RewriteStrategy<DescribeTopicPartitionsRequest, DescribeTopicPartitionsResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        final DescribeTopicPartitionsRequest req = castRequest(ctx);
        // An empty topic list asks for every topic, so names are left alone here and the response
        // has to be filtered instead.
        final boolean fetchAll = req.data().topics().isEmpty();
        boolean mutated = false;

        if (!fetchAll) {
            req.data().topics().forEach(t -> t.setName(ResourceNameRewriter.addPrefix(t.name(), prefix)));
            mutated = true;
        }

        final DescribeTopicPartitionsRequestData.Cursor cursor = req.data().cursor();
        if (cursor != null) {
            cursor.setTopicName(ResourceNameRewriter.addPrefix(cursor.topicName(), prefix));
            mutated = true;
        }

        if (mutated) ctx.request().notifyChange();

        // The flag is captured here because the response alone cannot tell which mode the request
        // used.
        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix, fetchAll));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        // Without the fetch-all flag, topics are kept and only their names are stripped.
        return rewriteResponse(ctx, prefix, false);
    }

    private Completable rewriteResponse(KafkaExecutionContext ctx, String prefix, boolean fetchAll) {
        return Completable.fromRunnable(() -> {
            final DescribeTopicPartitionsResponse resp = castResponse(ctx);

            if (fetchAll) {
                resp
                    .data()
                    .topics()
                    .removeIf(topicResp -> {
                        final String strippedName = ResourceNameRewriter.stripPrefix(topicResp.name(), prefix);
                        if (strippedName != null) {
                            topicResp.setName(strippedName);
                            return false;
                        }
                        return true;
                    });
            } else {
                resp
                    .data()
                    .topics()
                    .forEach(topicResp -> {
                        topicResp.setName(ResourceNameRewriter.stripPrefixOrKeep(topicResp.name(), prefix));
                    });
            }

            final DescribeTopicPartitionsResponseData.Cursor nextCursor = resp.data().nextCursor();
            // Cursor rule, with prefix "team-b.": a name that stripPrefix accepts is mapped back.
            // "team-a.x" sorts before "team-b.", so the cursor is reset to an empty name and
            // partition 0, which rewriteRequest prefixes when the client sends it back. "team-c.x"
            // sorts after it, so paging ends.
            if (nextCursor != null) {
                final String stripped = ResourceNameRewriter.stripPrefix(nextCursor.topicName(), prefix);
                if (stripped != null) {
                    nextCursor.setTopicName(stripped);
                } else if (nextCursor.topicName().compareTo(prefix) < 0) {
                    // Topics are listed in name order and the namespace is not reached yet: the
                    // next page starts at its first topic.
                    nextCursor.setTopicName("").setPartitionIndex(0);
                } else {
                    // Past the namespace: no page of its topics is left.
                    resp.data().setNextCursor(null);
                }
            }

            ctx.response().notifyChange();
        });
    }
}
