/*
 * Each exchange turns a message into a client request by encoding it at a version, and encodes the
 * broker's answer at that same version before the policy sees it. Subclasses check names with
 * assertNames and build two-tenant replies with tenants.
 */
package com.mineza.policy.kafka.namespace;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mineza.policy.kafka.namespace.standin.KafkaGatewayStandIn;

import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;

import java.util.List;
import java.util.function.Function;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.protocol.MessageUtil;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;

/**
 * Runs exchanges through the policy, loaded from the plug-in descriptor with the namespace
 * "team-a", on one stand-in gateway connection, and keeps what the broker received.
 */
abstract class StandInGatewayTest {

    /**
     * JUnit makes a new instance for each test, so registry and fetch-session state carry across
     * one test's exchanges but not into the next test.
     */
    final KafkaGatewayStandIn.Connection connection = new KafkaGatewayStandIn.Connection();
    KafkaPolicy policy = load("{\"namespace\":\"team-a\"}");
    AbstractRequest received;

    static KafkaPolicy load(String configurationJson) {
        try {
            return KafkaGatewayStandIn.loadPolicy(configurationJson);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the request; the broker answers from the request it received. */
    @SuppressWarnings("unchecked")
    <Q extends AbstractRequest, R extends AbstractResponse> R exchange(AbstractRequest request, Function<Q, ApiMessage> broker) {
        // Cleared first so that a request the policy refuses leaves received null.
        received = null;
        return (R) connection.exchange(policy, request, got -> {
            received = got;
            ApiMessage data = broker.apply((Q) got);
            // Encoding at the request's version and parsing back gives the policy a reply as it
            // would arrive from a broker at that version.
            return AbstractResponse.parseResponse(got.apiKey(), MessageUtil.toByteBuffer(data, got.version()), got.version());
        });
    }

    /** The request as a client encodes it at the given version. */
    @SuppressWarnings("unchecked")
    static <Q extends AbstractRequest> Q request(ApiMessage data, int version) {
        ApiKeys apiKey = ApiKeys.forId(data.apiKey());
        return (Q) AbstractRequest.parseRequest(apiKey, (short) version, MessageUtil.toByteBuffer(data, (short) version)).request;
    }

    /** The request at the latest version of its API. */
    static <Q extends AbstractRequest> Q request(ApiMessage data) {
        return request(data, ApiKeys.forId(data.apiKey()).latestVersion());
    }

    /** Entries for the name in this tenant's namespace and in the other tenant's, "team-b". */
    static <T> List<T> tenants(String name, Function<String, T> entry) {
        return List.of(entry.apply("team-a." + name), entry.apply("team-b." + name));
    }

    /** Asserts that the message carries each name and no name of the other tenant, "team-b". */
    static void assertNames(ApiMessage message, String... names) {
        String text = message.toString();
        // Splitting on brackets, quotes, equals signs, parentheses, commas and spaces makes each
        // name a whole token: name='team-a.orders' yields team-a.orders, so asking for orders
        // fails unless the prefix was stripped.
        List<String> tokens = List.of(text.split("[\\[\\]'=(), ]+"));
        for (String name : names) {
            assertTrue(tokens.contains(name), name + " in " + text);
        }
        // The team-b check is a plain substring search over the whole text.
        assertFalse(text.contains("team-b."), text);
    }
}
