/*
 * Checks the topic admin APIs through the policy. The config APIs rename only TOPIC resources and
 * leave broker ids alone. CreateTopics, CreatePartitions and DeleteRecords prefix topic names on
 * the way in and strip them on the way out. DeleteTopics also drops topic ids that an earlier
 * Metadata answer tied to another namespace. DescribeTopicPartitions prefixes its names and
 * cursor, narrows an all-topics listing and maps a next cursor that lies outside the namespace.
 * Most broker lambdas echo the name they received, so a stripped name in the reply shows both
 * directions worked; the Metadata exchange must come before the DeleteTopics exchange that depends
 * on it.
 */
package com.mineza.policy.kafka.namespace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.function.BiFunction;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.message.AlterConfigsRequestData;
import org.apache.kafka.common.message.AlterConfigsResponseData;
import org.apache.kafka.common.message.CreatePartitionsRequestData;
import org.apache.kafka.common.message.CreatePartitionsResponseData;
import org.apache.kafka.common.message.CreateTopicsRequestData;
import org.apache.kafka.common.message.CreateTopicsResponseData;
import org.apache.kafka.common.message.DeleteRecordsRequestData;
import org.apache.kafka.common.message.DeleteRecordsResponseData;
import org.apache.kafka.common.message.DeleteTopicsRequestData;
import org.apache.kafka.common.message.DeleteTopicsResponseData;
import org.apache.kafka.common.message.DescribeConfigsRequestData;
import org.apache.kafka.common.message.DescribeConfigsResponseData;
import org.apache.kafka.common.message.DescribeTopicPartitionsRequestData;
import org.apache.kafka.common.message.DescribeTopicPartitionsResponseData;
import org.apache.kafka.common.message.IncrementalAlterConfigsRequestData;
import org.apache.kafka.common.message.IncrementalAlterConfigsResponseData;
import org.apache.kafka.common.message.MetadataRequestData;
import org.apache.kafka.common.message.MetadataResponseData;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.CreatePartitionsRequest;
import org.apache.kafka.common.requests.CreateTopicsRequest;
import org.apache.kafka.common.requests.DeleteRecordsRequest;
import org.apache.kafka.common.requests.DescribeTopicPartitionsRequest;
import org.junit.jupiter.api.Test;

class AdminTest extends StandInGatewayTest {

    /**
     * ConfigResource type ids as bytes, the field type of the config resources.
     */
    private static final byte TOPIC = ConfigResource.Type.TOPIC.id();
    private static final byte BROKER = ConfigResource.Type.BROKER.id();

    /** A topic resource with the given name and broker 1's resource, each built by the entry. */
    private static <T> List<T> topicAndBroker(String name, BiFunction<Byte, String, T> entry) {
        // The topic entry always comes first and the broker entry second, so name checks read in
        // that order.
        return List.of(entry.apply(TOPIC, name), entry.apply(BROKER, "1"));
    }

    @Test
    void configsRenameTopicResourcesOnly() {
        // The broker results already hold "team-a.orders" and broker "1". The reply must show the
        // topic stripped and the broker id untouched, just as the request prefixed only the topic.
        AbstractResponse reply = exchange(
            request(new DescribeConfigsRequestData().setResources(
                topicAndBroker("orders", (type, name) -> new DescribeConfigsRequestData.DescribeConfigsResource().setResourceType(type).setResourceName(name))
            )),
            (AbstractRequest got) -> new DescribeConfigsResponseData().setResults(
                topicAndBroker("team-a.orders", (type, name) -> new DescribeConfigsResponseData.DescribeConfigsResult().setResourceType(type).setResourceName(name))
            )
        );
        assertNames(received.data(), "team-a.orders", "1");
        assertNames(reply.data(), "orders", "1");

        // AlterConfigs keeps its resources in a keyed collection, built here from the list's
        // iterator.
        reply = exchange(
            request(new AlterConfigsRequestData().setResources(new AlterConfigsRequestData.AlterConfigsResourceCollection(
                topicAndBroker("orders", (type, name) -> new AlterConfigsRequestData.AlterConfigsResource().setResourceType(type).setResourceName(name)).iterator()
            ))),
            (AbstractRequest got) -> new AlterConfigsResponseData().setResponses(
                topicAndBroker("team-a.orders", (type, name) -> new AlterConfigsResponseData.AlterConfigsResourceResponse().setResourceType(type).setResourceName(name))
            )
        );
        assertNames(received.data(), "team-a.orders", "1");
        assertNames(reply.data(), "orders", "1");

        // IncrementalAlterConfigs must treat its resource types the same way as the other two
        // config APIs.
        reply = exchange(
            request(new IncrementalAlterConfigsRequestData().setResources(new IncrementalAlterConfigsRequestData.AlterConfigsResourceCollection(
                topicAndBroker("orders", (type, name) -> new IncrementalAlterConfigsRequestData.AlterConfigsResource().setResourceType(type).setResourceName(name)).iterator()
            ))),
            (AbstractRequest got) -> new IncrementalAlterConfigsResponseData().setResponses(
                topicAndBroker("team-a.orders", (type, name) -> new IncrementalAlterConfigsResponseData.AlterConfigsResourceResponse().setResourceType(type).setResourceName(name))
            )
        );
        assertNames(received.data(), "team-a.orders", "1");
        assertNames(reply.data(), "orders", "1");
    }

    @Test
    void topicAdminPrefixesAndStripsTopics() {
        var created = new CreateTopicsRequestData.CreatableTopicCollection();
        created.add(new CreateTopicsRequestData.CreatableTopic().setName("orders"));
        // The lambda echoes the prefixed name it received, so "orders" in the reply can only come
        // from stripping.
        AbstractResponse reply = exchange(request(new CreateTopicsRequestData().setTopics(created)), (CreateTopicsRequest got) -> {
            var results = new CreateTopicsResponseData.CreatableTopicResultCollection();
            results.add(new CreateTopicsResponseData.CreatableTopicResult().setName(got.data().topics().iterator().next().name()));
            return new CreateTopicsResponseData().setTopics(results);
        });
        assertNames(received.data(), "team-a.orders");
        assertNames(reply.data(), "orders");

        var grown = new CreatePartitionsRequestData.CreatePartitionsTopicCollection();
        grown.add(new CreatePartitionsRequestData.CreatePartitionsTopic().setName("orders"));
        // Partition growth names topics the same way and must be rewritten in both directions.
        reply = exchange(
            request(new CreatePartitionsRequestData().setTopics(grown)),
            (CreatePartitionsRequest got) -> new CreatePartitionsResponseData().setResults(
                List.of(new CreatePartitionsResponseData.CreatePartitionsTopicResult().setName(got.data().topics().iterator().next().name()))
            )
        );
        assertNames(received.data(), "team-a.orders");
        assertNames(reply.data(), "orders");

        // DeleteRecords sends its topics as a plain list, hence get(0), but answers in a keyed
        // collection.
        reply = exchange(request(new DeleteRecordsRequestData().setTopics(List.of(new DeleteRecordsRequestData.DeleteRecordsTopic().setName("orders")))), (DeleteRecordsRequest got) -> {
            var results = new DeleteRecordsResponseData.DeleteRecordsTopicResultCollection();
            results.add(new DeleteRecordsResponseData.DeleteRecordsTopicResult().setName(got.data().topics().get(0).name()));
            return new DeleteRecordsResponseData().setTopics(results);
        });
        assertNames(received.data(), "team-a.orders");
        assertNames(reply.data(), "orders");

        // The registry learns from Metadata that this id is the other tenant's topic.
        Uuid payments = Uuid.randomUuid();
        var known = new MetadataResponseData.MetadataResponseTopicCollection();
        known.add(new MetadataResponseData.MetadataResponseTopic().setName("team-b.payments").setTopicId(payments));
        exchange(request(new MetadataRequestData().setTopics(null)), (AbstractRequest got) -> new MetadataResponseData().setTopics(known));
        // One entry is by name and one by team-b's topic id. The name must get the prefix, and the
        // id entry must be removed rather than forwarded.
        exchange(
            request(new DeleteTopicsRequestData().setTopics(List.of(
                new DeleteTopicsRequestData.DeleteTopicState().setName("orders"),
                new DeleteTopicsRequestData.DeleteTopicState().setTopicId(payments)
            ))),
            (AbstractRequest got) -> new DeleteTopicsResponseData()
        );
        assertNames(received.data(), "team-a.orders");
        // One topic left proves the foreign id was dropped, not merely left without a name.
        assertEquals(1, ((DeleteTopicsRequestData) received.data()).topics().size());

        // Before version 6 the names travel in the older name list.
        exchange(request(new DeleteTopicsRequestData().setTopicNames(List.of("orders")), 5), (AbstractRequest got) -> new DeleteTopicsResponseData());
        assertNames(received.data(), "team-a.orders");
    }

    @Test
    void describeTopicPartitionsPrefixesNamesAndCursorAndNarrowsAllTopics() {
        // Explicitly named topics are prefixed like any other topic request.
        exchange(
            request(new DescribeTopicPartitionsRequestData().setTopics(List.of(new DescribeTopicPartitionsRequestData.TopicRequest().setName("orders")))),
            (AbstractRequest got) -> new DescribeTopicPartitionsResponseData()
        );
        assertNames(received.data(), "team-a.orders");

        // The broker's all-topics answer mixes two namespaces; only team-a.orders may reach the
        // client.
        var all = new DescribeTopicPartitionsResponseData.DescribeTopicPartitionsResponseTopicCollection();
        all.add(new DescribeTopicPartitionsResponseData.DescribeTopicPartitionsResponseTopic().setName("team-a.orders"));
        all.add(new DescribeTopicPartitionsResponseData.DescribeTopicPartitionsResponseTopic().setName("team-b.payments"));
        // The cursor topic "invoices" goes in as "team-a.invoices", and the broker echoes it back
        // as the next cursor. The reply therefore holds "orders" and a stripped next cursor
        // "invoices".
        AbstractResponse reply = exchange(
            request(new DescribeTopicPartitionsRequestData().setCursor(new DescribeTopicPartitionsRequestData.Cursor().setTopicName("invoices"))),
            (DescribeTopicPartitionsRequest got) -> new DescribeTopicPartitionsResponseData()
                .setTopics(all)
                .setNextCursor(new DescribeTopicPartitionsResponseData.Cursor().setTopicName(got.data().cursor().topicName()))
        );
        assertNames(received.data(), "team-a.invoices");
        assertNames(reply.data(), "orders", "invoices");

        // A next cursor outside the namespace: before it, the next page starts at the namespace's
        // first topic; past it, no page is left.
        assertEquals(new DescribeTopicPartitionsResponseData.Cursor().setTopicName(""), nextCursor("alpha"));
        assertNull(nextCursor("team-b.payments"));
    }

    /** Lists all topics; the broker's next cursor points at the given topic's partition 3. */
    private DescribeTopicPartitionsResponseData.Cursor nextCursor(String topic) {
        // A request with neither topics nor a cursor lists all topics, so the policy has to deal
        // with whatever next cursor the broker sends.
        AbstractResponse reply = exchange(
            request(new DescribeTopicPartitionsRequestData()),
            (AbstractRequest got) -> new DescribeTopicPartitionsResponseData().setNextCursor(new DescribeTopicPartitionsResponseData.Cursor().setTopicName(topic).setPartitionIndex(3))
        );
        return ((DescribeTopicPartitionsResponseData) reply.data()).nextCursor();
    }
}
