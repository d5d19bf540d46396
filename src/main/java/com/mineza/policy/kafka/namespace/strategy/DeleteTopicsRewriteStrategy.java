/*
 * Restricts topic deletion to a namespace for both ways a client can address a topic. Entries
 * addressed by name get the prefix. Entries addressed by id are checked against the connection's
 * topic identity registry and dropped unless the registered name carries the prefix, so the broker
 * never sees them. The filtered list replaces the request's list, the older name list is prefixed
 * too, and the registered response action strips the prefix from the returned names.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentityRegistry;
import io.reactivex.rxjava3.core.Completable;

import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.DeleteTopicsRequestData;
import org.apache.kafka.common.requests.DeleteTopicsRequest;
import org.apache.kafka.common.requests.DeleteTopicsResponse;

public class DeleteTopicsRewriteStrategy implements RewriteStrategy<DeleteTopicsRequest, DeleteTopicsResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        final DeleteTopicsRequest req = castRequest(ctx);
        final TopicIdentityRegistry registry = ctx.connectionContext().topicIdentityRegistry();
        final List<DeleteTopicsRequestData.DeleteTopicState> kept = new ArrayList<>();

        for (DeleteTopicsRequestData.DeleteTopicState t : req.data().topics()) {
            final Uuid topicId = t.topicId();
            // A null or all-zero id means the entry is addressed by name, so it is always kept
            // after prefixing; a null name is left as is.
            if (topicId == null || Uuid.ZERO_UUID.equals(topicId)) {
                if (t.name() != null) t.setName(ResourceNameRewriter.addPrefix(t.name(), prefix));
                kept.add(t);
                continue;
            }
            // Topics addressed by id are kept only when they belong to the namespace
            final boolean inNamespace = registry
                .findById(topicId)
                .map(identity -> ResourceNameRewriter.hasPrefix(identity.name(), prefix))
                .orElse(false);
            // An id missing from the registry resolves to false, so unknown ids are dropped rather
            // than forwarded.
            if (inNamespace) kept.add(t);
        }

        req.data().setTopics(kept);
        // Versions before 6 carry plain names in the older name list instead.
        req.data().topicNames().replaceAll(name -> ResourceNameRewriter.addPrefix(name, prefix));
        ctx.request().notifyChange();

        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            final DeleteTopicsResponse resp = castResponse(ctx);
            resp
                .data()
                .responses()
                .forEach(topicResp -> {
                    // Null names are skipped, so stripPrefixOrKeep only ever receives a non-null
                    // name here.
                    if (topicResp.name() != null) {
                        topicResp.setName(ResourceNameRewriter.stripPrefixOrKeep(topicResp.name(), prefix));
                    }
                });
            ctx.response().notifyChange();
        });
    }
}
