/*
 * Plugs the ConsumerGroupHeartbeat request's group ID into the shared group-ID rewrite, so the
 * request is prefixed and its response passes through unchanged.
 */
package com.mineza.policy.kafka.namespace.strategy;

import org.apache.kafka.common.requests.ConsumerGroupHeartbeatRequest;
import org.apache.kafka.common.requests.ConsumerGroupHeartbeatResponse;

public class ConsumerGroupHeartbeatRewriteStrategy
    extends AbstractGroupIdRewriteStrategy<ConsumerGroupHeartbeatRequest, ConsumerGroupHeartbeatResponse> {

    @Override
    protected String getGroupId(ConsumerGroupHeartbeatRequest req) {
        return req.data().groupId();
    }

    @Override
    protected void setGroupId(ConsumerGroupHeartbeatRequest req, String groupId) {
        req.data().setGroupId(groupId);
    }
}
