/*
 * Start for the stand-in Kafka gateway (see KafkaGatewayStandIn), in place of the licensed Gravitee
 * Kafka gateway: loads the plug-in with the configuration JSON given as the argument, opens one
 * connection, and talks through the policy to a broker kept in memory.
 */
package com.mineza.policy.kafka.namespace.standin;

import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.CreateTopicsRequestData;
import org.apache.kafka.common.message.CreateTopicsResponseData;
import org.apache.kafka.common.message.MetadataResponseData;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.CreateTopicsRequest;
import org.apache.kafka.common.requests.CreateTopicsResponse;
import org.apache.kafka.common.requests.MetadataRequest;
import org.apache.kafka.common.requests.MetadataResponse;

/**
 * Sends a CreateTopics request for two topics and then a Metadata request for all topics over one
 * connection through the policy. For each, it prints what the in-memory broker received, or
 * "nothing" when the policy refused the request, and what the client got back. The broker keeps
 * the existing id for a name it already holds and answers any request other than CreateTopics with
 * a listing of every topic.
 */
public final class StandInStart {

    /** The broker's topics, by name, with their ids; it starts with another tenant's topic. */
    private final Map<String, Uuid> topics = new LinkedHashMap<>(Map.of("team-b.payments", Uuid.randomUuid()));

    /** Exits when done, since the expression language leaves a non-daemon thread running. */
    public static void main(String[] args) {
        try {
            run(args[0]);
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void run(String configurationJson) throws Exception {
        KafkaPolicy policy = KafkaGatewayStandIn.loadPolicy(configurationJson);
        KafkaGatewayStandIn.Connection connection = new KafkaGatewayStandIn.Connection();
        StandInStart broker = new StandInStart();

        CreateTopicsRequestData.CreatableTopicCollection creations = new CreateTopicsRequestData.CreatableTopicCollection();
        for (String name : List.of("orders", "invoices")) {
            creations.add(new CreateTopicsRequestData.CreatableTopic().setName(name).setNumPartitions(1).setReplicationFactor((short) 1));
        }
        broker.exchange(policy, connection, new CreateTopicsRequest.Builder(new CreateTopicsRequestData().setTopics(creations)).build());
        broker.exchange(policy, connection, MetadataRequest.Builder.allTopics().build());
    }

    private void exchange(KafkaPolicy policy, KafkaGatewayStandIn.Connection connection, AbstractRequest request) {
        System.out.println("== " + request.apiKey());
        boolean[] reached = { false };
        AbstractResponse reply = connection.exchange(policy, request, received -> {
            reached[0] = true;
            System.out.println("broker received: " + received.data());
            return answer(received);
        });
        if (!reached[0]) {
            System.out.println("broker received: nothing");
        }
        System.out.println("client got: " + reply.data());
    }

    private AbstractResponse answer(AbstractRequest request) {
        if (request instanceof CreateTopicsRequest create) {
            CreateTopicsResponseData.CreatableTopicResultCollection results = new CreateTopicsResponseData.CreatableTopicResultCollection();
            create.data().topics().forEach(t -> {
                Uuid id = topics.computeIfAbsent(t.name(), name -> Uuid.randomUuid());
                results.add(new CreateTopicsResponseData.CreatableTopicResult().setName(t.name()).setTopicId(id));
            });
            return new CreateTopicsResponse(new CreateTopicsResponseData().setTopics(results));
        }
        MetadataResponseData.MetadataResponseTopicCollection listed = new MetadataResponseData.MetadataResponseTopicCollection();
        topics.forEach((name, id) -> listed.add(new MetadataResponseData.MetadataResponseTopic().setName(name).setTopicId(id)));
        return new MetadataResponse(new MetadataResponseData().setTopics(listed), request.version());
    }
}
