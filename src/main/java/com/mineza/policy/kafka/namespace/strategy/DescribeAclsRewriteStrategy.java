/*
 * Scopes ACL listing to a namespace. On the way in, a non-empty resource name filter is prefixed
 * only when CreateAclsRewriteStrategy.shouldRewrite accepts the filter's resource and pattern
 * types. On the way out, the same test selects which resources are rewritten: the selected ones
 * lose the prefix, those whose names lack it are removed, and resources the test rejects pass
 * through untouched.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.Iterator;

import org.apache.kafka.common.message.DescribeAclsResponseData;
import org.apache.kafka.common.requests.DescribeAclsRequest;
import org.apache.kafka.common.requests.DescribeAclsResponse;

public class DescribeAclsRewriteStrategy implements RewriteStrategy<DescribeAclsRequest, DescribeAclsResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        final DescribeAclsRequest req = castRequest(ctx);
        final String name = req.data().resourceNameFilter();
        // A null or empty name filter is left alone. For example, prefix "team-a." turns filter
        // "orders" into "team-a.orders" but sends an empty filter unchanged.
        if (
            CreateAclsRewriteStrategy.shouldRewrite(req.data().resourceTypeFilter(), req.data().patternTypeFilter()) &&
            name != null &&
            !name.isEmpty()
        ) {
            req.data().setResourceNameFilter(prefix + name);
            ctx.request().notifyChange();
        }

        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            final DescribeAclsResponse resp = castResponse(ctx);
            final Iterator<DescribeAclsResponseData.DescribeAclsResource> it = resp
                .data()
                .resources()
                .iterator();

            // An explicit iterator is used so that resources outside the namespace can be removed
            // while walking the list without a concurrent modification error.
            while (it.hasNext()) {
                final DescribeAclsResponseData.DescribeAclsResource resource = it.next();
                if (CreateAclsRewriteStrategy.shouldRewrite(resource.resourceType(), resource.patternType())) {
                    final String stripped = ResourceNameRewriter.stripPrefix(resource.resourceName(), prefix);
                    if (stripped == null) {
                        it.remove();
                    } else {
                        resource.setResourceName(stripped);
                    }
                }
            }

            ctx.response().notifyChange();
        });
    }
}
