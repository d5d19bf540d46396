package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.reactivex.rxjava3.core.Completable;

import java.util.List;

import org.apache.kafka.common.requests.FindCoordinatorRequest;
import org.apache.kafka.common.requests.FindCoordinatorResponse;

/**
 * Rewrites the coordinator keys in a FindCoordinator request.
 * <p>
 * Requests below version 4 carry a single {@code key}; version 4 and above
 * carry a {@code coordinator_keys} array. The response strips the prefix from
 * each returned coordinator key.
 * <p>
 * Share-group coordinator lookups are forwarded unchanged.
 */
public class FindCoordinatorRewriteStrategy implements RewriteStrategy<FindCoordinatorRequest, FindCoordinatorResponse> {

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        FindCoordinatorRequest req = castRequest(ctx);
        FindCoordinatorRequest.CoordinatorType coordinatorType = FindCoordinatorRequest.CoordinatorType.forId(
            req.data().keyType()
        );
        // Share lookups return before a response action is registered, so their responses are not
        // stripped either.
        if (coordinatorType == FindCoordinatorRequest.CoordinatorType.SHARE) {
            // Share-group coordinators are left untouched.
            return;
        }

        // Version 4 replaced the single key with a keys array, so each version must have the field
        // it actually sends rewritten.
        if (req.version() < FindCoordinatorRequest.MIN_BATCHED_VERSION) {
            // Version < 4 -> coordinator key is a top-level string
            req.data().setKey(ResourceNameRewriter.addPrefix(req.data().key(), prefix));
        } else {
            // Version >= 4 -> coordinator keys is an array of keys
            List<String> prefixed = req.data().coordinatorKeys().stream().map(k -> ResourceNameRewriter.addPrefix(k, prefix)).toList();
            req.data().setCoordinatorKeys(prefixed);
        }
        ctx.request().notifyChange();
        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            // Responses below version 4 carry no key, so only the coordinators array is touched.
            FindCoordinatorResponse resp = castResponse(ctx);
            resp
                .data()
                .coordinators()
                .forEach(c -> {
                    // Keys without the prefix are left unchanged rather than dropped.
                    String stripped = ResourceNameRewriter.stripPrefix(c.key(), prefix);
                    if (stripped != null) {
                        c.setKey(stripped);
                    }
                });
            ctx.response().notifyChange();
        });
    }
}
