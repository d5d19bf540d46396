/*
 * Prefixes the topic names nested under each log directory of an AlterReplicaLogDirs request. On
 * the response it strips the prefix from each topic result and removes results whose names cannot
 * be stripped.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.AlterReplicaLogDirsRequest;
import org.apache.kafka.common.requests.AlterReplicaLogDirsResponse;

public class AlterReplicaLogDirsRewriteStrategy
    implements RewriteStrategy<AlterReplicaLogDirsRequest, AlterReplicaLogDirsResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        var req = castRequest(ctx);
        // Topics sit one level down, under each directory entry, so both lists are walked and
        // every topic in every directory is prefixed.
        req
            .data()
            .dirs()
            .forEach(dir -> dir.topics().forEach(t -> t.setName(ResourceNameRewriter.addPrefix(t.name(), prefix))));
        ctx.request().notifyChange();
        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            var resp = castResponse(ctx);
            resp
                .data()
                .results()
                .removeIf(topicResult -> {
                    var stripped = ResourceNameRewriter.stripPrefix(topicResult.topicName(), prefix);
                    if (stripped != null) {
                        topicResult.setTopicName(stripped);
                        return false; // keep
                    }
                    return true; // remove
                });
            ctx.response().notifyChange();
        });
    }
}
