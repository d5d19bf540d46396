/*
 * Prefixes each requested group ID in a ConsumerGroupDescribe request. On the response it maps
 * group IDs back through stripPrefixOrKeep, along with every topic name in member subscriptions,
 * current assignments and target assignments. Groups and members are renamed but never dropped.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;

import org.apache.kafka.common.requests.ConsumerGroupDescribeRequest;
import org.apache.kafka.common.requests.ConsumerGroupDescribeResponse;

public class ConsumerGroupDescribeRewriteStrategy
    implements RewriteStrategy<ConsumerGroupDescribeRequest, ConsumerGroupDescribeResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        var req = castRequest(ctx);
        // replaceAll rewrites the request's own group ID list in place, keeping its order and its
        // size.
        req.data().groupIds().replaceAll(groupId -> ResourceNameRewriter.addPrefix(groupId, prefix));
        ctx.request().notifyChange();
        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            var resp = castResponse(ctx);
            // Every returned group is kept. Its ID and its members' topic names are rewritten,
            // through stripPrefixOrKeep.
            resp
                .data()
                .groups()
                .forEach(group -> {
                    group.setGroupId(ResourceNameRewriter.stripPrefixOrKeep(group.groupId(), prefix));
                    group.members().forEach(member -> {
                        member.subscribedTopicNames().replaceAll(name -> ResourceNameRewriter.stripPrefixOrKeep(name, prefix));
                        // List.of groups the current and the target assignment, so one loop
                        // renames the topic names in both.
                        List.of(member.assignment(), member.targetAssignment()).forEach(assignment ->
                            assignment.topicPartitions().forEach(tp -> tp.setTopicName(ResourceNameRewriter.stripPrefixOrKeep(tp.topicName(), prefix)))
                        );
                    });
                });
            // Marked changed unconditionally, even when no name differed.
            ctx.response().notifyChange();
        });
    }
}
