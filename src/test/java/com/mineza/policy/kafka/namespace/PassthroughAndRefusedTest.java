/*
 * Checks the two fixed strategies end to end. Pass-through APIs must reach the broker byte for
 * byte as sent and return the broker's reply unchanged, even when they hold text that looks
 * namespaced. An API with no strategy must be refused with UNSUPPORTED_VERSION before anything is
 * forwarded.
 */
package com.mineza.policy.kafka.namespace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.message.ApiVersionsRequestData;
import org.apache.kafka.common.message.ApiVersionsResponseData;
import org.apache.kafka.common.message.DescribeClusterRequestData;
import org.apache.kafka.common.message.DescribeClusterResponseData;
import org.apache.kafka.common.message.ShareGroupHeartbeatRequestData;
import org.apache.kafka.common.message.ShareGroupHeartbeatResponseData;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;
import org.junit.jupiter.api.Test;

class PassthroughAndRefusedTest extends StandInGatewayTest {

    @Test
    void passthroughApisReachTheBrokerAndComeBackUntouched() {
        // "team-a.client" and "team-b.cluster" look namespaced, so any rewrite by the policy would
        // change them and fail the checks below.
        Map<ApiMessage, ApiMessage> exchanges = Map.of(
            new ApiVersionsRequestData().setClientSoftwareName("team-a.client").setClientSoftwareVersion("1"),
            new ApiVersionsResponseData().setErrorCode(Errors.NONE.code()),
            new DescribeClusterRequestData(),
            new DescribeClusterResponseData().setClusterId("team-b.cluster")
        );
        exchanges.forEach((data, brokerReply) -> {
            AbstractRequest sent = request(data);
            AbstractResponse reply = exchange(sent, (AbstractRequest got) -> brokerReply);
            // Comparing the serialized bytes catches a change to any field, not only to names.
            assertEquals(sent.serialize(), received.serialize());
            // The reply must hold the exact data object the broker returned, with no filtering.
            assertEquals(brokerReply, reply.data());
        });
    }

    @Test
    void apiWithNoStrategyIsRefusedBeforeTheBroker() {
        // ShareGroupHeartbeat at version 0 has no strategy here, so the request must be refused.
        AbstractResponse reply = exchange(request(new ShareGroupHeartbeatRequestData().setGroupId("g"), 0), (AbstractRequest got) -> new ShareGroupHeartbeatResponseData());
        // A null received shows the refused request never reached the broker lambda.
        assertNull(received);
        assertEquals(Map.of(Errors.UNSUPPORTED_VERSION, 1), reply.errorCounts());
    }
}
