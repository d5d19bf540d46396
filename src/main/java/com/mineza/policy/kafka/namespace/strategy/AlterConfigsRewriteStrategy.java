/*
 * Prefixes the resource names of TOPIC-type config resources in an AlterConfigs request, and
 * strips the prefix back off TOPIC-type entries in the response. Other resource types, such as
 * brokers, pass through untouched.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.requests.AlterConfigsRequest;
import org.apache.kafka.common.requests.AlterConfigsResponse;

public class AlterConfigsRewriteStrategy implements RewriteStrategy<AlterConfigsRequest, AlterConfigsResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        var req = castRequest(ctx);
        // Records whether any TOPIC entry was rewritten, so a request that holds only non-topic
        // resources is not marked changed.
        var mutated = false;
        for (var resource : req.data().resources()) {
            // The byte type ID is mapped to the ConfigResource enum before comparing, so only
            // topic resources are renamed.
            if (ConfigResource.Type.forId(resource.resourceType()) == ConfigResource.Type.TOPIC) {
                resource.setResourceName(ResourceNameRewriter.addPrefix(resource.resourceName(), prefix));
                mutated = true;
            }
        }
        if (mutated) {
            ctx.request().notifyChange();
        }
        // Registered even when nothing was rewritten; the response pass applies its own type
        // filter.
        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            var resp = castResponse(ctx);
            var mutated = false;
            for (var response : resp.data().responses()) {
                if (ConfigResource.Type.forId(response.resourceType()) == ConfigResource.Type.TOPIC) {
                    var stripped = ResourceNameRewriter.stripPrefix(response.resourceName(), prefix);
                    // A topic entry whose strip result is null keeps its name and stays in the
                    // list; it is neither removed nor marked as an error.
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
