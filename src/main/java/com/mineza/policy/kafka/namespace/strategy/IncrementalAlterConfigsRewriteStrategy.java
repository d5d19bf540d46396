/*
 * Adds the namespace prefix to topic-typed resource names in an IncrementalAlterConfigs request,
 * then strips it from topic-typed entries in the reply. The request pass marks the request changed
 * only when at least one name was rewritten. It always registers the response pass, which later
 * runs on the reply context with the same prefix and likewise notifies only after a change.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.message.IncrementalAlterConfigsRequestData;
import org.apache.kafka.common.message.IncrementalAlterConfigsResponseData;
import org.apache.kafka.common.requests.IncrementalAlterConfigsRequest;
import org.apache.kafka.common.requests.IncrementalAlterConfigsResponse;

/**
 * Rewrites topic resource names in an IncrementalAlterConfigs request.
 * <p>
 * Only resources of type {@link ConfigResource.Type#TOPIC} carry a topic name
 * and get the namespace prefix; other resources keep their name. On the
 * response, the prefix is stripped from topic entries only.
 */
public class IncrementalAlterConfigsRewriteStrategy
    implements RewriteStrategy<IncrementalAlterConfigsRequest, IncrementalAlterConfigsResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        IncrementalAlterConfigsRequest req = castRequest(ctx);
        // Tracks whether any resource was renamed, so a request holding only non-topic resources,
        // such as broker configs, is not marked changed.
        boolean mutated = false;
        for (IncrementalAlterConfigsRequestData.AlterConfigsResource resource : req.data().resources()) {
            if (ConfigResource.Type.forId(resource.resourceType()) == ConfigResource.Type.TOPIC) {
                resource.setResourceName(ResourceNameRewriter.addPrefix(resource.resourceName(), prefix));
                mutated = true;
            }
        }
        if (mutated) {
            ctx.request().notifyChange();
        }
        // Registered even when nothing was prefixed, because the reply is still walked for topic
        // entries.
        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            IncrementalAlterConfigsResponse resp = castResponse(ctx);
            boolean mutated = false;
            for (IncrementalAlterConfigsResponseData.AlterConfigsResourceResponse response : resp.data().responses()) {
                if (ConfigResource.Type.forId(response.resourceType()) == ConfigResource.Type.TOPIC) {
                    String stripped = ResourceNameRewriter.stripPrefix(response.resourceName(), prefix);
                    // A null result leaves that entry's name as the broker returned it, and it
                    // does not count as a change.
                    if (stripped != null) {
                        response.setResourceName(stripped);
                        mutated = true;
                    }
                }
            }
            if (mutated) {
                ctx.response().notifyChange();
            }
        });
    }
}
