package com.mineza.policy.kafka.namespace.strategy;

import com.mineza.policy.kafka.namespace.strategy.helpers.ResourceNameRewriter;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentity;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentityRegistry;
import io.reactivex.rxjava3.core.Completable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.FetchRequestData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.FetchRequest;
import org.apache.kafka.common.requests.FetchResponse;

/**
 * Rewrites the topics of a Fetch request and filters its response.
 * <p>
 * Topics referenced by name get the namespace prefix; topics referenced by id
 * are kept only when the registry resolves them to a name inside the
 * namespace. The resulting broker-side names are stored on the connection as
 * the fetch session's namespace set.
 * <p>
 * Incremental fetches ({@code session_id != 0}) remove the topics listed in
 * {@code forgotten_topics_data} from that set and add the newly listed ones.
 * <p>
 * On the response, topics in the set get the prefix stripped; any other topic
 * has its partitions marked {@code UNKNOWN_TOPIC_OR_PARTITION}.
 */
public class FetchRewriteStrategy implements RewriteStrategy<FetchRequest, FetchResponse> {

    /**
     * Connection-level attribute holding the broker-side topic names of the current fetch session,
     * shared by every request on the same connection.
     */
    static final String FETCH_SESSION_ATTR = "gravitee.internal.attribute.kafka.fetch.session.namespace";

    @Override
    public void rewriteRequest(KafkaExecutionContext ctx, String prefix) {
        FetchRequest req = castRequest(ctx);
        TopicIdentityRegistry registry = ctx.connectionContext().topicIdentityRegistry();
        int sessionId = req.data().sessionId();

        // Session id 0 builds a fresh set that replaces any earlier one; a non-zero id updates the
        // set left by an earlier stateless fetch.
        if (sessionId == 0) {
            // Stateless fetch. Each topic is referenced either by id or by name.
            // By-id topics are kept only when they resolve to a name inside the
            // namespace; by-name topics get the namespace prefix.
            @SuppressWarnings("SSBasedInspection")
            // Touched concurrently from request filters and response rewrite actions.
            Collection<String> namespaceTopics = ConcurrentHashMap.newKeySet();
            // Topics not added to kept are dropped from the forwarded request, so by-id topics
            // that are unknown or outside the namespace never reach the broker.
            List<FetchRequestData.FetchTopic> kept = new ArrayList<>();
            for (FetchRequestData.FetchTopic t : req.data().topics()) {
                Uuid topicId = t.topicId();
                // A null or zero UUID means the topic is given by name.
                if (topicId != null && !Uuid.ZERO_UUID.equals(topicId)) {
                    registry
                        .findById(topicId)
                        .filter(identity -> ResourceNameRewriter.hasPrefix(identity.name(), prefix))
                        .ifPresent(identity -> {
                            namespaceTopics.add(identity.name());
                            kept.add(t);
                        });
                } else {
                    String prefixed = ResourceNameRewriter.addPrefix(t.topic(), prefix);
                    t.setTopic(prefixed);
                    namespaceTopics.add(prefixed);
                    kept.add(t);
                }
            }
            req.data().setTopics(kept);
            ctx.request().notifyChange();
            // Stored only after the loop, so the attribute always holds a fully built set.
            ctx.connectionContext().setInternalAttribute(FETCH_SESSION_ATTR, namespaceTopics);
        } else {
            updateSessionWithRequestTopics(ctx, prefix, req, registry);
        }

        // Registered for both stateless and incremental fetches, so every response is checked
        // against the current set.
        ctx.addActionOnResponse(rc -> rewriteResponse(rc, prefix));
    }

    @Override
    public Completable rewriteResponse(KafkaExecutionContext ctx, String prefix) {
        return Completable.fromRunnable(() -> {
            FetchResponse resp = castResponse(ctx);
            Collection<String> namespaceTopics =
                ctx.connectionContext().getInternalAttribute(FETCH_SESSION_ATTR);
            TopicIdentityRegistry registry = ctx.connectionContext().topicIdentityRegistry();
            resp
                .data()
                .responses()
                .forEach(topicResp -> {
                    // When a non-zero topic id is present, the registry name wins and the carried
                    // name is only a fallback.
                    String brokerTopic = resolveTopicName(topicResp.topic(), topicResp.topicId(), registry);
                    // With no recorded set, every topic takes the else branch and all of its
                    // partitions are marked unknown.
                    if (namespaceTopics != null && brokerTopic != null && namespaceTopics.contains(brokerTopic)) {
                        String stripped = ResourceNameRewriter.stripPrefix(brokerTopic, prefix);
                        // The name is replaced only when stripping succeeds; otherwise the
                        // broker-side name stays.
                        if (stripped != null) {
                            topicResp.setTopic(stripped);
                        }
                    } else {
                        topicResp
                            .partitions()
                            .forEach(p -> p.setErrorCode(Errors.UNKNOWN_TOPIC_OR_PARTITION.code()));
                    }
                });
            ctx.response().notifyChange();
        });
    }

    /**
     * Returns the registry name for a non-zero id, or the given name when the id is zero, null or
     * unknown to the registry.
     */
    private static String resolveTopicName(String name, Uuid topicId, TopicIdentityRegistry registry) {
        if (topicId != null && !Uuid.ZERO_UUID.equals(topicId)) {
            return registry.findById(topicId).map(TopicIdentity::name).orElse(name);
        }
        return name;
    }

    private static void updateSessionWithRequestTopics(
        KafkaExecutionContext ctx,
        String prefix,
        FetchRequest req,
        TopicIdentityRegistry registry
    ) {
        @SuppressWarnings("SSBasedInspection")
        // Touched concurrently from request filters and response rewrite actions.
        Collection<String> namespaceTopics =
            ctx.connectionContext().getInternalAttribute(FETCH_SESSION_ATTR);
        if (namespaceTopics == null) {
            // No session set was recorded by a stateless fetch: nothing to update.
            return;
        }

        // Forgotten entries reference a topic either by id or by name.
        List<FetchRequestData.ForgottenTopic> forgottenTopics = req.data().forgottenTopicsData();
        // Forgotten topics are removed before new ones are added, so a topic that is both
        // forgotten and listed again stays in the set.
        if (forgottenTopics != null) {
            forgottenTopics.forEach(forgotten -> {
                Uuid topicId = forgotten.topicId();
                if (topicId != null && !Uuid.ZERO_UUID.equals(topicId)) {
                    // An id unknown to the registry leaves the set untouched.
                    registry.findById(topicId).ifPresent(id -> namespaceTopics.remove(id.name()));
                } else {
                    String prefixed = ResourceNameRewriter.addPrefix(forgotten.topic(), prefix);
                    forgotten.setTopic(prefixed);
                    namespaceTopics.remove(prefixed);
                    ctx.request().notifyChange();
                }
            });
        }

        // Add newly included topics to the session namespace set.
        if (!req.data().topics().isEmpty()) {
            // Same filtering as the stateless branch: only kept topics are forwarded.
            List<FetchRequestData.FetchTopic> kept = new ArrayList<>();
            for (FetchRequestData.FetchTopic t : req.data().topics()) {
                Uuid topicId = t.topicId();
                if (topicId != null && !Uuid.ZERO_UUID.equals(topicId)) {
                    registry
                        .findById(topicId)
                        .filter(identity -> ResourceNameRewriter.hasPrefix(identity.name(), prefix))
                        .ifPresent(identity -> {
                            namespaceTopics.add(identity.name());
                            kept.add(t);
                        });
                } else {
                    String prefixed = ResourceNameRewriter.addPrefix(t.topic(), prefix);

                    t.setTopic(prefixed);
                    namespaceTopics.add(prefixed);

                    kept.add(t);
                }
            }
            req.data().setTopics(kept);
            ctx.request().notifyChange();
        }
    }
}
