/*
 * Drives produce, metadata and fetch requests through the policy for namespace team-a and checks
 * both directions: the broker must receive prefixed names, and the client must get bare names,
 * with other tenants' entries dropped or marked. Each helper builds its request at a fixed version
 * and answers from a canned broker. Metadata replies fill the connection's topic registry, and
 * fetch sessions keep their topic set on the connection, so call order within a test matters:
 * metadata before fetching by id, and a full fetch before an incremental one.
 */
package com.mineza.policy.kafka.namespace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.FetchRequestData;
import org.apache.kafka.common.message.FetchResponseData;
import org.apache.kafka.common.message.MetadataRequestData;
import org.apache.kafka.common.message.MetadataResponseData;
import org.apache.kafka.common.message.ProduceRequestData;
import org.apache.kafka.common.message.ProduceResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.FetchResponse;
import org.apache.kafka.common.requests.ProduceRequest;
import org.junit.jupiter.api.Test;

class ProduceFetchMetadataTest extends StandInGatewayTest {

    /**
     * Random ids shared by all tests; the by-id fetch only needs them to match what metadata put
     * in the registry.
     */
    private static final Uuid ORDERS = Uuid.randomUuid();
    private static final Uuid PAYMENTS = Uuid.randomUuid();

    private AbstractResponse produce(String transactionalId) {
        var topics = new ProduceRequestData.TopicProduceDataCollection();
        topics.add(new ProduceRequestData.TopicProduceData().setName("orders"));
        // Version 9 names topics; the broker echoes the first name it got, so the reply carries
        // team-a.orders and must reach the client as orders.
        return exchange(request(new ProduceRequestData().setTransactionalId(transactionalId).setTopicData(topics), 9), (ProduceRequest got) -> {
            var responses = new ProduceResponseData.TopicProduceResponseCollection();
            responses.add(new ProduceResponseData.TopicProduceResponse().setName(got.data().topicData().iterator().next().name()));
            return new ProduceResponseData().setResponses(responses);
        });
    }

    @Test
    void producePrefixesTopicsAndTransactionalIdAndStripsTheReply() {
        AbstractResponse reply = produce("tx");
        assertNames(received.data(), "team-a.tx", "team-a.orders");
        assertNames(reply.data(), "orders");
        // An empty transactional id reaches the broker still empty, not turned into a bare prefix.
        produce("");
        assertEquals("", ((ProduceRequestData) received.data()).transactionalId());
    }

    /** Metadata from a broker that holds team-a.orders and team-b.payments; it fills the registry. */
    private AbstractResponse metadata(List<MetadataRequestData.MetadataRequestTopic> topics) {
        // The broker ignores which topics were asked for and always lists both tenants' topics, so
        // the reply check shows the policy dropping team-b.payments; at version 12, null topics
        // asks for all topics.
        return exchange(request(new MetadataRequestData().setTopics(topics), 12), (AbstractRequest got) -> {
            var held = new MetadataResponseData.MetadataResponseTopicCollection();
            held.add(new MetadataResponseData.MetadataResponseTopic().setName("team-a.orders").setTopicId(ORDERS));
            held.add(new MetadataResponseData.MetadataResponseTopic().setName("team-b.payments").setTopicId(PAYMENTS));
            return new MetadataResponseData().setTopics(held);
        });
    }

    @Test
    void metadataPrefixesNamedTopicsAndKeepsOnlyTheNamespacesTopics() {
        metadata(List.of(new MetadataRequestData.MetadataRequestTopic().setName("orders")));
        assertNames(received.data(), "team-a.orders");
        assertNames(metadata(null).data(), "orders");
    }

    /** Fetches at version 12, where topics are named; the broker answers for the given topics. */
    private FetchResponse fetch(int sessionId, List<String> topics, List<String> forgotten, String... answered) {
        return exchange(
            request(new FetchRequestData().setSessionId(sessionId)
                .setTopics(topics.stream().map(t -> new FetchRequestData.FetchTopic().setTopic(t)).toList())
                .setForgottenTopicsData(forgotten.stream().map(t -> new FetchRequestData.ForgottenTopic().setTopic(t).setPartitions(List.of(0))).toList()), 12),
            (AbstractRequest got) -> new FetchResponseData().setResponses(List.of(answered).stream()
                .map(t -> new FetchResponseData.FetchableTopicResponse().setTopic(t).setPartitions(List.of(new FetchResponseData.PartitionData())))
                .toList())
        );
    }

    /** The reply's topics whose partitions carry the given error. */
    private static List<String> topics(FetchResponse reply, Errors error) {
        return reply.data().responses().stream().filter(t -> t.partitions().get(0).errorCode() == error.code()).map(FetchResponseData.FetchableTopicResponse::topic).toList();
    }

    @Test
    void fetchConfinesTheSessionToTheNamespace() {
        FetchResponse reply = fetch(0, List.of("orders"), List.of(), "team-a.orders", "team-b.payments");
        assertNames(received.data(), "team-a.orders");
        assertEquals(List.of("orders"), topics(reply, Errors.NONE));
        // The other tenant's topic keeps its full name but is marked unknown instead of being
        // passed on as data.
        assertEquals(List.of("team-b.payments"), topics(reply, Errors.UNKNOWN_TOPIC_OR_PARTITION));

        // An incremental fetch adds its topics to the session set.
        reply = fetch(7, List.of("invoices"), List.of(), "team-a.invoices", "team-a.orders");
        assertNames(received.data(), "team-a.invoices");
        // orders is not asked for here but still comes back bare and without error, because the
        // full fetch above put it in the session set.
        assertEquals(List.of("invoices", "orders"), topics(reply, Errors.NONE));

        // By id (version 13): kept only when the registry places the topic inside the namespace.
        metadata(null);
        exchange(
            request(new FetchRequestData().setTopics(List.of(new FetchRequestData.FetchTopic().setTopicId(ORDERS), new FetchRequestData.FetchTopic().setTopicId(PAYMENTS))), 13),
            (AbstractRequest got) -> new FetchResponseData()
        );
        // The registry maps ORDERS to team-a.orders and PAYMENTS to team-b.payments, so only
        // ORDERS reaches the broker.
        assertEquals(List.of(ORDERS), ((FetchRequestData) received.data()).topics().stream().map(FetchRequestData.FetchTopic::topicId).toList());
    }

    @Test
    void incrementalFetchForgetsATopicByName() {
        fetch(0, List.of("orders"), List.of());
        // Session 7 drops orders; the forgotten entry reaches the broker prefixed.
        fetch(7, List.of(), List.of("orders"));
        assertEquals("team-a.orders", ((FetchRequestData) received.data()).forgottenTopicsData().get(0).topic());
        // A later reply still carrying team-a.orders is marked unknown, since orders has left the
        // session set.
        FetchResponse reply = fetch(7, List.of(), List.of(), "team-a.orders");
        assertEquals(List.of("team-a.orders"), topics(reply, Errors.UNKNOWN_TOPIC_OR_PARTITION));
    }
}
