package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import org.apache.kafka.common.requests.CreatePartitionsRequest;
import org.apache.kafka.common.requests.CreatePartitionsResponse;

public class CreatePartitionsRewriteStrategy implements RewriteStrategy<CreatePartitionsRequest, CreatePartitionsResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        var req = castRequest(ctx);
        req.data().topics().forEach(t -> t.setName(ResourceNameRewriter.addPrefix(t.name(), prefix)));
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
                .forEach(topicResp -> topicResp.setName(ResourceNameRewriter.stripPrefixOrKeep(topicResp.name(), prefix)));
            ctx.response().notifyChange();
        });
    }
}
