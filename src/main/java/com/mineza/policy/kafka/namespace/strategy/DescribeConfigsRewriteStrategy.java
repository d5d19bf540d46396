/*
 * Prefixes topic names in a config lookup and strips the prefix from the answer. Only resources
 * whose type id maps to TOPIC are touched, so other resource types pass through unchanged in both
 * directions. Each direction tracks whether anything was edited and signals a change only then, so
 * a request with no topic resources is forwarded as received.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.message.DescribeConfigsRequestData;
import org.apache.kafka.common.message.DescribeConfigsResponseData;
import org.apache.kafka.common.requests.DescribeConfigsRequest;
import org.apache.kafka.common.requests.DescribeConfigsResponse;

public class DescribeConfigsRewriteStrategy implements RewriteStrategy<DescribeConfigsRequest, DescribeConfigsResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        final DescribeConfigsRequest req = castRequest(ctx);
        boolean mutated = false;

        for (DescribeConfigsRequestData.DescribeConfigsResource resource : req.data().resources()) {
            // ConfigResource.Type.forId turns the wire byte into the enum; every id that does not
            // map to TOPIC is skipped.
            if (ConfigResource.Type.forId(resource.resourceType()) == ConfigResource.Type.TOPIC) {
                resource.setResourceName(ResourceNameRewriter.addPrefix(resource.resourceName(), prefix));
                mutated = true;
            }
        }

        if (mutated) ctx.request().notifyChange();

        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            final DescribeConfigsResponse resp = castResponse(ctx);
            boolean mutated = false;

            for (DescribeConfigsResponseData.DescribeConfigsResult result : resp.data().results()) {
                if (ConfigResource.Type.forId(result.resourceType()) == ConfigResource.Type.TOPIC) {
                    final String stripped = ResourceNameRewriter.stripPrefix(result.resourceName(), prefix);
                    // A topic result whose name stripPrefix rejects is kept with its broker name
                    // rather than removed; only accepted names are rewritten.
                    if (stripped != null) {
                        result.setResourceName(stripped);
                        mutated = true;
                    }
                }
            }

            if (mutated) ctx.response().notifyChange();
        });
    }
}
