/*
 * Stand-in for the Gravitee Kafka gateway, the licensed host that loads and calls this policy and
 * that no registry serves. It does the host's part and no more: it loads the plug-in, keeps a
 * connection, and runs one exchange at a time through the policy. Members of the gateway's
 * interfaces that the policy never calls throw UnsupportedOperationException.
 */
package com.mineza.policy.kafka.namespace.standin;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaConnectionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaRequest;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaResponse;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentity;
import io.gravitee.gateway.reactive.api.context.kafka.topicidentity.TopicIdentityRegistry;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.reactivex.rxjava3.core.Completable;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.protocol.MessageUtil;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.MetadataResponse;

/**
 * Loads the policy from the first public constructor of the class named in plugin.properties. Each
 * exchange then runs on a Connection whose attributes, internal attributes and topic registry
 * persist between exchanges. The policy gets a freshly parsed copy of the serialized client
 * request; if onRequest fails with a RuntimeException, that request's error response comes back
 * and the broker is skipped. The broker gets the policy's edited request only after notifyChange,
 * otherwise a reparse of the original bytes, and the same rule picks the returned response. Topics
 * from a Metadata reply enter the registry before the response actions run, in the order the
 * actions were added.
 */
public final class KafkaGatewayStandIn {

    private KafkaGatewayStandIn() {}

    /**
     * Loads the policy as the gateway does: the class named by plugin.properties, constructed with
     * the configuration JSON read into the type of its constructor's parameter.
     */
    public static KafkaPolicy loadPolicy(String configurationJson) throws Exception {
        Properties plugin = new Properties();
        try (InputStream in = KafkaGatewayStandIn.class.getResourceAsStream("/plugin.properties")) {
            plugin.load(in);
        }
        Constructor<?> constructor = Class.forName(plugin.getProperty("class")).getConstructors()[0];
        Object configuration = new ObjectMapper().readValue(configurationJson, constructor.getParameterTypes()[0]);
        return (KafkaPolicy) constructor.newInstance(configuration);
    }

    /** A client's connection, which lives across requests. */
    public static final class Connection {

        public final Map<String, Object> attributes = new HashMap<>();
        private final Map<String, Object> internalAttributes = new HashMap<>();
        private final Map<Uuid, TopicIdentity> topicsById = new HashMap<>();
        private final Map<String, TopicIdentity> topicsByName = new HashMap<>();

        private final TopicIdentityRegistry registry = new TopicIdentityRegistry() {
            @Override
            public Optional<TopicIdentity> findByName(String name) {
                return Optional.ofNullable(topicsByName.get(name));
            }

            @Override
            public Optional<TopicIdentity> findById(Uuid id) {
                return Optional.ofNullable(topicsById.get(id));
            }

            @Override
            public void put(TopicIdentity identity) {
                topicsById.put(identity.id(), identity);
                topicsByName.put(identity.name(), identity);
            }
        };

        private final KafkaConnectionContext context = proxy(
            KafkaConnectionContext.class,
            Map.of(
                "getInternalAttribute", args -> internalAttributes.get((String) args[0]),
                "setInternalAttribute", args -> internalAttributes.put((String) args[0], args[1]),
                "topicIdentityRegistry", args -> registry
            )
        );

        /**
         * Runs one exchange: the client's request through the policy, to the broker unless the
         * policy refuses it, and the broker's reply back through the response actions.
         */
        public AbstractResponse exchange(
            KafkaPolicy policy,
            AbstractRequest clientRequest,
            Function<AbstractRequest, AbstractResponse> broker
        ) {
            ApiKeys apiKey = clientRequest.apiKey();
            short version = clientRequest.version();
            ByteBuffer sent = clientRequest.serialize();
            Current<AbstractRequest> request = new Current<>(parseRequest(apiKey, version, sent.duplicate()));
            Current<AbstractResponse> response = new Current<>(null);
            List<Function<KafkaExecutionContext, Completable>> actionsOnResponse = new ArrayList<>();
            TemplateEngine templateEngine = TemplateEngine.templateEngine();

            Map<String, Function<Object[], Object>> members = new HashMap<>();
            members.put("apiKey", args -> apiKey);
            KafkaRequest requestView = request.proxy(KafkaRequest.class);
            KafkaResponse responseView = response.proxy(KafkaResponse.class);
            members.put("request", args -> requestView);
            members.put("response", args -> responseView);
            members.put("connectionContext", args -> context);
            members.put("getTemplateEngine", args -> templateEngine);
            members.put("getAttributes", args -> attributes);
            members.put("interruptWith", args -> Completable.error(((Errors) args[0]).exception()));
            members.put("addActionOnResponse", args -> {
                @SuppressWarnings("unchecked")
                Function<KafkaExecutionContext, Completable> action = (Function<KafkaExecutionContext, Completable>) args[0];
                return actionsOnResponse.add(action);
            });
            KafkaExecutionContext ctx = proxy(KafkaExecutionContext.class, members);
            templateEngine.getTemplateContext().setVariable("context", ctx);

            try {
                policy.onRequest(ctx).blockingAwait();
            } catch (RuntimeException refused) {
                return request.delegate.getErrorResponse(refused);
            }

            AbstractRequest received = request.changed
                ? parseRequest(apiKey, version, request.delegate.serialize())
                : parseRequest(apiKey, version, sent.duplicate());
            ByteBuffer replied = MessageUtil.toByteBuffer(broker.apply(received).data(), version);
            response.delegate = AbstractResponse.parseResponse(apiKey, replied.duplicate(), version);
            if (response.delegate instanceof MetadataResponse metadata) {
                metadata
                    .data()
                    .topics()
                    .forEach(t -> registry.put(new TopicIdentity(t.topicId(), t.name(), TopicIdentity.Source.BROKER)));
            }

            actionsOnResponse.forEach(action -> action.apply(ctx).blockingAwait());
            return response.changed
                ? AbstractResponse.parseResponse(apiKey, MessageUtil.toByteBuffer(response.delegate.data(), version), version)
                : AbstractResponse.parseResponse(apiKey, replied.duplicate(), version);
        }
    }

    private static AbstractRequest parseRequest(ApiKeys apiKey, short version, ByteBuffer bytes) {
        return AbstractRequest.parseRequest(apiKey, version, bytes).request;
    }

    /** The current request or response of an exchange, and whether the policy changed it. */
    private static final class Current<T> {

        T delegate;
        boolean changed;

        Current(T delegate) {
            this.delegate = delegate;
        }

        <P> P proxy(Class<P> type) {
            return KafkaGatewayStandIn.proxy(
                type,
                Map.of("delegate", args -> delegate, "notifyChange", args -> changed = true)
            );
        }
    }

    /**
     * Implements a gateway interface with the given members, by name; its default methods keep
     * their own bodies and any other member throws UnsupportedOperationException.
     */
    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> members) {
        InvocationHandler handler = (self, method, args) -> {
            Function<Object[], Object> member = members.get(method.getName());
            if (member != null) {
                return member.apply(args);
            }
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(self, method, args);
            }
            throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
    }
}
