/*
 * Adapts Heartbeat requests to the shared group-id rewrite: these two hooks read and overwrite the
 * group id held in the request data, and the inherited base class decides when they run.
 */
package com.mineza.policy.kafka.namespace.strategy;

import org.apache.kafka.common.requests.HeartbeatRequest;
import org.apache.kafka.common.requests.HeartbeatResponse;

/**
 * Rewrites the group id of a Heartbeat request.
 */
public class HeartbeatRewriteStrategy extends AbstractGroupIdRewriteStrategy<HeartbeatRequest, HeartbeatResponse> {

    @Override
    protected String getGroupId(HeartbeatRequest req) {
        return req.data().groupId();
    }

    @Override
    protected void setGroupId(HeartbeatRequest req, String groupId) {
        req.data().setGroupId(groupId);
    }
}
