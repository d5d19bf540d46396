/*
 * Scopes ACL deletion filters to the namespace and hides deleted ACLs outside it. Request filters
 * are checked in order. A filter on resource type ANY is refused with
 * CLUSTER_AUTHORIZATION_FAILED. Filters on types other than topic, group or transactional ID pass
 * unchanged. For the three target types, only a literal or prefixed filter with a non-empty name
 * is accepted, and its name gets the prefix. On the response, matched ACLs of the target kinds are
 * renamed if the prefix can be stripped and removed otherwise.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.message.DeleteAclsRequestData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.DeleteAclsRequest;
import org.apache.kafka.common.requests.DeleteAclsResponse;
import org.apache.kafka.common.resource.ResourceType;

public class DeleteAclsRewriteStrategy implements RewriteStrategy<DeleteAclsRequest, DeleteAclsResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        var req = castRequest(ctx);
        var mutated = false;
        for (DeleteAclsRequestData.DeleteAclsFilter filter : req.data().filters()) {
            byte resourceType = filter.resourceTypeFilter();
            byte patternType = filter.patternTypeFilter();

            // ANY would match topics, groups and transactional IDs in every namespace, so it is
            // refused before the type test can let it through.
            if (resourceType == ResourceType.ANY.code()) {
                // Throwing ends the loop, so later filters are not checked, the request is not
                // marked changed and no response pass is registered.
                throw Errors.CLUSTER_AUTHORIZATION_FAILED.exception();
            }

            if (!CreateAclsRewriteStrategy.isTargetResourceType(resourceType)) {
                continue;
            }

            String name = filter.resourceNameFilter();
            if (!CreateAclsRewriteStrategy.isRewritablePatternType(patternType) || name == null || name.isEmpty()) {
                // Only literal or prefixed filters with a name can be scoped to the namespace.
                throw Errors.CLUSTER_AUTHORIZATION_FAILED.exception();
            }

            // For example, with prefix "ns." a literal filter "orders" becomes "ns.orders"; a
            // prefixed filter "ord" becomes "ns.ord".
            filter.setResourceNameFilter(prefix + name);
            mutated = true;
        }
        if (mutated) {
            ctx.request().notifyChange();
        }
        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            var resp = castResponse(ctx);
            resp
                .data()
                .filterResults()
                .forEach(filterResult -> {
                    // An explicit iterator is used so entries can be removed safely while the list
                    // is being walked.
                    var it = filterResult.matchingAcls().iterator();
                    while (it.hasNext()) {
                        var matchingAcl = it.next();
                        // ACLs of other resource types or pattern types stay in the results
                        // untouched.
                        if (CreateAclsRewriteStrategy.shouldRewrite(matchingAcl.resourceType(), matchingAcl.patternType())) {
                            var stripped = ResourceNameRewriter.stripPrefix(matchingAcl.resourceName(), prefix);
                            if (stripped == null) {
                                it.remove();
                            } else {
                                matchingAcl.setResourceName(stripped);
                            }
                        }
                    }
                });
            // Marked changed even when no ACL was renamed or removed.
            ctx.response().notifyChange();
        });
    }
}
