/*
 * Checks that replica and partition administration requests from a team-a client reach the broker
 * with prefixed topic names, and that their replies return bare with team-b's entries removed.
 * Every case goes through assertConfined, which sends the request at its API's latest version and
 * answers with a fixed reply listing both tenants' copies of orders. Electing leaders for all
 * partitions is instead refused before any broker call.
 */
package com.mineza.policy.kafka.namespace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.apache.kafka.common.message.AlterPartitionReassignmentsRequestData;
import org.apache.kafka.common.message.AlterPartitionReassignmentsResponseData;
import org.apache.kafka.common.message.AlterReplicaLogDirsRequestData;
import org.apache.kafka.common.message.AlterReplicaLogDirsResponseData;
import org.apache.kafka.common.message.DescribeLogDirsRequestData;
import org.apache.kafka.common.message.DescribeLogDirsResponseData;
import org.apache.kafka.common.message.DescribeProducersRequestData;
import org.apache.kafka.common.message.DescribeProducersResponseData;
import org.apache.kafka.common.message.DescribeQuorumRequestData;
import org.apache.kafka.common.message.DescribeQuorumResponseData;
import org.apache.kafka.common.message.ElectLeadersRequestData;
import org.apache.kafka.common.message.ElectLeadersResponseData;
import org.apache.kafka.common.message.ListPartitionReassignmentsRequestData;
import org.apache.kafka.common.message.ListPartitionReassignmentsResponseData;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;
import org.junit.jupiter.api.Test;

class ReplicaAdminTest extends StandInGatewayTest {

    /** Sends a request naming "orders"; the broker answers for team-a.orders and team-b.orders. */
    private void assertConfined(ApiMessage request, ApiMessage reply) {
        // The broker ignores what it received and returns the prepared reply, so the reply check
        // shows filtering by the policy alone.
        AbstractResponse got = exchange(request(request), (AbstractRequest r) -> reply);
        assertNames(received.data(), "team-a.orders");
        // The token match needs orders as a whole name, so an unstripped team-a.orders fails here,
        // as does any team-b. text.
        assertNames(got.data(), "orders");
    }

    @Test
    void replicaAdminPrefixesTopicsAndDropsResultsOutsideTheNamespace() {
        var logDirTopics = new DescribeLogDirsRequestData.DescribableLogDirTopicCollection();
        logDirTopics.add(new DescribeLogDirsRequestData.DescribableLogDirTopic().setTopic("orders"));
        // Log-dir results hold their topics one level down, inside each directory result, so the
        // filtering has to reach that depth.
        assertConfined(
            new DescribeLogDirsRequestData().setTopics(logDirTopics),
            new DescribeLogDirsResponseData().setResults(List.of(
                new DescribeLogDirsResponseData.DescribeLogDirsResult().setTopics(tenants("orders", n -> new DescribeLogDirsResponseData.DescribeLogDirsTopic().setName(n)))
            ))
        );

        var electTopics = new ElectLeadersRequestData.TopicPartitionsCollection();
        electTopics.add(new ElectLeadersRequestData.TopicPartitions().setTopic("orders"));
        assertConfined(
            new ElectLeadersRequestData().setTopicPartitions(electTopics),
            new ElectLeadersResponseData().setReplicaElectionResults(tenants("orders", n -> new ElectLeadersResponseData.ReplicaElectionResult().setTopic(n)))
        );
        // Electing every partition would reach other namespaces' topics: refused before the broker.
        AbstractResponse refused = exchange(request(new ElectLeadersRequestData().setTopicPartitions(null)), (AbstractRequest r) -> new ElectLeadersResponseData());
        // received is reset at the start of every exchange, so staying null proves nothing was
        // forwarded.
        assertNull(received);
        // The refusal arrives as an ordinary ElectLeaders response with its top-level error code
        // set.
        assertEquals(Errors.CLUSTER_AUTHORIZATION_FAILED.code(), ((ElectLeadersResponseData) refused.data()).errorCode());

        // Reassignment requests take a plain list of topics rather than a keyed collection.
        assertConfined(
            new AlterPartitionReassignmentsRequestData().setTopics(List.of(new AlterPartitionReassignmentsRequestData.ReassignableTopic().setName("orders"))),
            new AlterPartitionReassignmentsResponseData().setResponses(tenants("orders", n -> new AlterPartitionReassignmentsResponseData.ReassignableTopicResponse().setName(n)))
        );

        assertConfined(
            new ListPartitionReassignmentsRequestData().setTopics(List.of(new ListPartitionReassignmentsRequestData.ListPartitionReassignmentsTopics().setName("orders"))),
            new ListPartitionReassignmentsResponseData().setTopics(tenants("orders", n -> new ListPartitionReassignmentsResponseData.OngoingTopicReassignment().setName(n)))
        );

        assertConfined(
            new DescribeProducersRequestData().setTopics(List.of(new DescribeProducersRequestData.TopicRequest().setName("orders"))),
            new DescribeProducersResponseData().setTopics(tenants("orders", n -> new DescribeProducersResponseData.TopicResponse().setName(n)))
        );

        var moved = new AlterReplicaLogDirsRequestData.AlterReplicaLogDirTopicCollection();
        moved.add(new AlterReplicaLogDirsRequestData.AlterReplicaLogDirTopic().setName("orders"));
        var dirs = new AlterReplicaLogDirsRequestData.AlterReplicaLogDirCollection();
        dirs.add(new AlterReplicaLogDirsRequestData.AlterReplicaLogDir().setPath("/data").setTopics(moved));
        // The request nests topics inside directories while the reply lists topic results flat, so
        // the two sides are rewritten at different depths.
        assertConfined(
            new AlterReplicaLogDirsRequestData().setDirs(dirs),
            new AlterReplicaLogDirsResponseData().setResults(tenants("orders", n -> new AlterReplicaLogDirsResponseData.AlterReplicaLogDirTopicResult().setTopicName(n)))
        );

        // DescribeQuorum names topics by topicName rather than name, in both request and reply.
        assertConfined(
            new DescribeQuorumRequestData().setTopics(List.of(new DescribeQuorumRequestData.TopicData().setTopicName("orders"))),
            new DescribeQuorumResponseData().setTopics(tenants("orders", n -> new DescribeQuorumResponseData.TopicData().setTopicName(n)))
        );
    }
}
