/*
 * Shared request rewrite for Kafka requests that carry a single group ID. Subclasses only supply
 * how to read and write that ID. The final rewriteRequest reads the ID, writes it back through
 * addPrefix, flags the request as changed, and registers a response pass with the same prefix. By
 * default that pass completes at once, leaving the response untouched.
 */
package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;

abstract class AbstractGroupIdRewriteStrategy<TReq extends AbstractRequest, TResp extends AbstractResponse>
    implements RewriteStrategy<TReq, TResp> {

    protected abstract String getGroupId(TReq req);

    protected abstract void setGroupId(TReq req, String groupId);

    /**
     * Final, so every group-ID request follows the same order: prefix, notify, then register the
     * response action.
     */
    @Override
    public final void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        var req = castRequest(ctx);
        setGroupId(req, ResourceNameRewriter.addPrefix(getGroupId(req), prefix));
        ctx.request().notifyChange();
        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.complete();
    }
}
