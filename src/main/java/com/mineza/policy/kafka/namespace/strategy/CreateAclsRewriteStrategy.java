/*
 * Prefixes the resource names of new ACLs that target topics, groups or transactional IDs with a
 * literal or prefixed pattern. Other ACLs pass as sent, and the response, which holds only errors,
 * is left alone. The static checks are shared with the DeleteAcls strategy.
 */
package com.mineza.policy.kafka.namespace.strategy;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.message.CreateAclsRequestData;
import org.apache.kafka.common.requests.CreateAclsRequest;
import org.apache.kafka.common.requests.CreateAclsResponse;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourceType;

public class CreateAclsRewriteStrategy implements RewriteStrategy<CreateAclsRequest, CreateAclsResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        var req = castRequest(ctx);
        var mutated = false;
        for (CreateAclsRequestData.AclCreation creation : req.data().creations()) {
            if (shouldRewrite(creation.resourceType(), creation.resourcePatternType())) {
                // The prefix is concatenated directly. For example, with prefix "ns." a PREFIXED
                // ACL on "orders-" becomes "ns.orders-", which matches only names that start with
                // the namespace.
                creation.setResourceName(prefix + creation.resourceName());
                mutated = true;
            }
        }
        if (mutated) {
            ctx.request().notifyChange();
        }
        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    // CreateAclsResponse.data contains only error information — no resource names.
    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.complete();
    }

    /**
     * Both conditions must hold: for example, a TOPIC ACL with a MATCH pattern is not rewritten.
     */
    static boolean shouldRewrite(byte resourceType, byte patternType) {
        return isTargetResourceType(resourceType) && isRewritablePatternType(patternType);
    }

    static boolean isTargetResourceType(byte type) {
        return (
            type == ResourceType.TOPIC.code() || type == ResourceType.GROUP.code() || type == ResourceType.TRANSACTIONAL_ID.code()
        );
    }

    /**
     * Any other pattern type, such as ANY or MATCH, returns false and is left as sent.
     */
    static boolean isRewritablePatternType(byte type) {
        return type == PatternType.LITERAL.code() || type == PatternType.PREFIXED.code();
    }
}
