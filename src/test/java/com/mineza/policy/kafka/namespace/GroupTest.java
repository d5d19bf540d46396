/*
 * Checks that group ids are namespaced across membership, admin and coordinator-lookup APIs. Each
 * request must reach the broker with "team-a.g", and replies that carry group ids or topic names
 * must come back stripped. ListGroups must hide groups of other namespaces. FindCoordinator must
 * prefix group keys in both its single-key and key-list forms, but let share-coordinator keys pass
 * unchanged in both directions.
 */
package com.mineza.policy.kafka.namespace;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.apache.kafka.common.message.ConsumerGroupDescribeRequestData;
import org.apache.kafka.common.message.ConsumerGroupDescribeResponseData;
import org.apache.kafka.common.message.ConsumerGroupHeartbeatRequestData;
import org.apache.kafka.common.message.DeleteGroupsRequestData;
import org.apache.kafka.common.message.DeleteGroupsResponseData;
import org.apache.kafka.common.message.DescribeGroupsRequestData;
import org.apache.kafka.common.message.DescribeGroupsResponseData;
import org.apache.kafka.common.message.FindCoordinatorRequestData;
import org.apache.kafka.common.message.FindCoordinatorResponseData;
import org.apache.kafka.common.message.HeartbeatRequestData;
import org.apache.kafka.common.message.JoinGroupRequestData;
import org.apache.kafka.common.message.LeaveGroupRequestData;
import org.apache.kafka.common.message.ListGroupsRequestData;
import org.apache.kafka.common.message.ListGroupsResponseData;
import org.apache.kafka.common.message.SyncGroupRequestData;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.ConsumerGroupDescribeRequest;
import org.apache.kafka.common.requests.DeleteGroupsRequest;
import org.apache.kafka.common.requests.DescribeGroupsRequest;
import org.apache.kafka.common.requests.FindCoordinatorRequest;
import org.junit.jupiter.api.Test;

class GroupTest extends StandInGatewayTest {

    @Test
    void membershipSendsTheGroupIdPrefixed() {
        // Each membership request carries only a group id, so only the forwarded id is checked.
        List<ApiMessage> requests = List.of(
            new JoinGroupRequestData().setGroupId("g"),
            new SyncGroupRequestData().setGroupId("g"),
            new HeartbeatRequestData().setGroupId("g"),
            new LeaveGroupRequestData().setGroupId("g"),
            new ConsumerGroupHeartbeatRequestData().setGroupId("g")
        );
        for (ApiMessage data : requests) {
            // newResponse() on the request's message type builds default response data for the
            // same API.
            exchange(request(data), (AbstractRequest got) -> got.apiKey().messageType.newResponse());
            assertNames(received.data(), "team-a.g");
        }
    }

    @Test
    void adminPrefixesAndStripsGroupIds() {
        AbstractResponse reply = exchange(
            request(new DescribeGroupsRequestData().setGroups(List.of("g"))),
            (DescribeGroupsRequest got) -> new DescribeGroupsResponseData().setGroups(
                List.of(new DescribeGroupsResponseData.DescribedGroup().setGroupId(got.data().groups().get(0)))
            )
        );
        assertNames(received.data(), "team-a.g");
        assertNames(reply.data(), "g");

        reply = exchange(request(new DeleteGroupsRequestData().setGroupsNames(List.of("g"))), (DeleteGroupsRequest got) -> {
            var results = new DeleteGroupsResponseData.DeletableGroupResultCollection();
            results.add(new DeleteGroupsResponseData.DeletableGroupResult().setGroupId(got.data().groupsNames().get(0)));
            return new DeleteGroupsResponseData().setResults(results);
        });
        assertNames(received.data(), "team-a.g");
        assertNames(reply.data(), "g");

        // The described member subscribes to and is assigned team-a.orders, so both nested topic
        // names must be stripped along with the group id.
        reply = exchange(
            request(new ConsumerGroupDescribeRequestData().setGroupIds(List.of("g"))),
            (ConsumerGroupDescribeRequest got) -> new ConsumerGroupDescribeResponseData().setGroups(
                List.of(new ConsumerGroupDescribeResponseData.DescribedGroup().setGroupId(got.data().groupIds().get(0)).setMembers(List.of(
                    new ConsumerGroupDescribeResponseData.Member().setSubscribedTopicNames(List.of("team-a.orders")).setAssignment(
                        new ConsumerGroupDescribeResponseData.Assignment().setTopicPartitions(List.of(new ConsumerGroupDescribeResponseData.TopicPartitions().setTopicName("team-a.orders")))
                    )
                )))
            )
        );
        assertNames(received.data(), "team-a.g");
        assertNames(reply.data(), "g", "orders");
        // A plain-text search of the reply catches any nested field that still has the prefix, not
        // only the fields that assertNames reads.
        assertFalse(reply.data().toString().contains("team-a."), reply.data().toString());

        // ListGroups carries no names. The broker lists "g" under several namespaces through
        // tenants, and the reply must keep only team-a's, stripped.
        reply = exchange(
            request(new ListGroupsRequestData()),
            (AbstractRequest got) -> new ListGroupsResponseData().setGroups(tenants("g", n -> new ListGroupsResponseData.ListedGroup().setGroupId(n)))
        );
        assertNames(reply.data(), "g");
    }

    /** The broker names the coordinator of the first key it received, from version 4 on. */
    private AbstractResponse findCoordinator(FindCoordinatorRequestData data, int version) {
        return exchange(request(data, version), (FindCoordinatorRequest got) -> new FindCoordinatorResponseData().setCoordinators(
            version < 4 ? List.of() : List.of(new FindCoordinatorResponseData.Coordinator().setKey(got.data().coordinatorKeys().get(0)))
        ));
    }

    @Test
    void findCoordinatorPrefixesKeysExceptForShareLookups() {
        // Version 3 sends the single key field, which must be prefixed as well.
        findCoordinator(new FindCoordinatorRequestData().setKey("g"), 3);
        assertNames(received.data(), "team-a.g");

        AbstractResponse reply = findCoordinator(new FindCoordinatorRequestData().setCoordinatorKeys(List.of("g")), 4);
        assertNames(received.data(), "team-a.g");
        assertNames(reply.data(), "g");

        // A share-coordinator key already names the group, topic and partition in full
        // ("team-a.g:orders:0"), so it must be neither prefixed on the way in nor stripped on the
        // way out.
        byte share = FindCoordinatorRequest.CoordinatorType.SHARE.id();
        reply = findCoordinator(new FindCoordinatorRequestData().setKeyType(share).setCoordinatorKeys(List.of("team-a.g:orders:0")), 4);
        assertNames(received.data(), "team-a.g:orders:0");
        assertNames(reply.data(), "team-a.g:orders:0");
    }
}
