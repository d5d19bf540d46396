/*
 * Checks the offset APIs. OffsetCommit and OffsetDelete prefix both the group and its topics,
 * ListOffsets and OffsetForLeaderEpoch prefix their topics, and every reply must come back with
 * topics stripped. OffsetFetch is checked in both of its request layouts: the single-group form at
 * version 7 and the groups list at version 8. Topics from other namespaces must be removed from
 * its answers. Broker lambdas echo the received names where they can, so a stripped reply shows
 * both directions of the rewrite.
 */
package com.mineza.policy.kafka.namespace;

import java.util.List;

import org.apache.kafka.common.message.ListOffsetsRequestData;
import org.apache.kafka.common.message.ListOffsetsResponseData;
import org.apache.kafka.common.message.OffsetCommitRequestData;
import org.apache.kafka.common.message.OffsetCommitResponseData;
import org.apache.kafka.common.message.OffsetDeleteRequestData;
import org.apache.kafka.common.message.OffsetDeleteResponseData;
import org.apache.kafka.common.message.OffsetFetchRequestData;
import org.apache.kafka.common.message.OffsetFetchResponseData;
import org.apache.kafka.common.message.OffsetForLeaderEpochRequestData;
import org.apache.kafka.common.message.OffsetForLeaderEpochResponseData;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.ListOffsetsRequest;
import org.apache.kafka.common.requests.OffsetCommitRequest;
import org.apache.kafka.common.requests.OffsetDeleteRequest;
import org.apache.kafka.common.requests.OffsetsForLeaderEpochRequest;
import org.junit.jupiter.api.Test;

class OffsetTest extends StandInGatewayTest {

    @Test
    void commitDeleteListAndLeaderEpochPrefixAndStripTopics() {
        // The broker echoes the prefixed topic, so "orders" in the reply can only come from
        // stripping.
        AbstractResponse reply = exchange(
            request(new OffsetCommitRequestData().setGroupId("g").setTopics(List.of(new OffsetCommitRequestData.OffsetCommitRequestTopic().setName("orders")))),
            (OffsetCommitRequest got) -> new OffsetCommitResponseData().setTopics(
                List.of(new OffsetCommitResponseData.OffsetCommitResponseTopic().setName(got.data().topics().get(0).name()))
            )
        );
        // The group and the topic must both be prefixed; the expected names list the group first.
        assertNames(received.data(), "team-a.g", "team-a.orders");
        assertNames(reply.data(), "orders");

        // OffsetDelete uses keyed collections for topics in both directions, hence add and
        // iterator instead of lists.
        var topics = new OffsetDeleteRequestData.OffsetDeleteRequestTopicCollection();
        topics.add(new OffsetDeleteRequestData.OffsetDeleteRequestTopic().setName("orders"));
        reply = exchange(request(new OffsetDeleteRequestData().setGroupId("g").setTopics(topics)), (OffsetDeleteRequest got) -> {
            var results = new OffsetDeleteResponseData.OffsetDeleteResponseTopicCollection();
            results.add(new OffsetDeleteResponseData.OffsetDeleteResponseTopic().setName(got.data().topics().iterator().next().name()));
            return new OffsetDeleteResponseData().setTopics(results);
        });
        assertNames(received.data(), "team-a.g", "team-a.orders");
        assertNames(reply.data(), "orders");

        // ListOffsets has no group, so only the topic is prefixed.
        reply = exchange(
            request(new ListOffsetsRequestData().setTopics(List.of(new ListOffsetsRequestData.ListOffsetsTopic().setName("orders")))),
            (ListOffsetsRequest got) -> new ListOffsetsResponseData().setTopics(
                List.of(new ListOffsetsResponseData.ListOffsetsTopicResponse().setName(got.data().topics().get(0).name()))
            )
        );
        assertNames(received.data(), "team-a.orders");
        assertNames(reply.data(), "orders");

        // OffsetForLeaderEpoch names its field topic rather than name, yet it must still be
        // rewritten both ways.
        var epochTopics = new OffsetForLeaderEpochRequestData.OffsetForLeaderTopicCollection();
        epochTopics.add(new OffsetForLeaderEpochRequestData.OffsetForLeaderTopic().setTopic("orders"));
        reply = exchange(request(new OffsetForLeaderEpochRequestData().setTopics(epochTopics)), (OffsetsForLeaderEpochRequest got) -> {
            var results = new OffsetForLeaderEpochResponseData.OffsetForLeaderTopicResultCollection();
            results.add(new OffsetForLeaderEpochResponseData.OffsetForLeaderTopicResult().setTopic(got.data().topics().iterator().next().topic()));
            return new OffsetForLeaderEpochResponseData().setTopics(results);
        });
        assertNames(received.data(), "team-a.orders");
        assertNames(reply.data(), "orders");
    }

    @Test
    void offsetFetchPrefixesGroupAndTopicsAndDropsOtherTenantsTopics() {
        // At version 7 the group and its topics sit at the top level. The answer built by tenants
        // holds "orders" in several namespaces, and only team-a's may remain.
        AbstractResponse reply = exchange(
            request(new OffsetFetchRequestData().setGroupId("g").setTopics(List.of(new OffsetFetchRequestData.OffsetFetchRequestTopic().setName("orders"))), 7),
            (AbstractRequest got) -> new OffsetFetchResponseData().setTopics(tenants("orders", n -> new OffsetFetchResponseData.OffsetFetchResponseTopic().setName(n)))
        );
        assertNames(received.data(), "team-a.g", "team-a.orders");
        assertNames(reply.data(), "orders");

        // From version 8 each group sits in a groups list that holds its own topics.
        var group = new OffsetFetchRequestData.OffsetFetchRequestGroup()
            .setGroupId("g")
            .setTopics(List.of(new OffsetFetchRequestData.OffsetFetchRequestTopics().setName("orders")));
        reply = exchange(
            request(new OffsetFetchRequestData().setGroups(List.of(group)), 8),
            (AbstractRequest got) -> new OffsetFetchResponseData().setGroups(List.of(
                new OffsetFetchResponseData.OffsetFetchResponseGroup().setGroupId("team-a.g").setTopics(
                    tenants("orders", n -> new OffsetFetchResponseData.OffsetFetchResponseTopics().setName(n))
                )
            ))
        );
        assertNames(received.data(), "team-a.g", "team-a.orders");
        assertNames(reply.data(), "g", "orders");
    }
}
