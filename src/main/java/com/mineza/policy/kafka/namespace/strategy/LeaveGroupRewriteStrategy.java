/*
 * Adapts LeaveGroup requests to the shared group-id rewrite: these two hooks read and overwrite
 * the group id held in the request data, and the inherited base class decides when they run.
 */
package com.mineza.policy.kafka.namespace.strategy;

import org.apache.kafka.common.requests.LeaveGroupRequest;
import org.apache.kafka.common.requests.LeaveGroupResponse;

/**
 * Rewrites the group id of a LeaveGroup request.
 */
public class LeaveGroupRewriteStrategy extends AbstractGroupIdRewriteStrategy<LeaveGroupRequest, LeaveGroupResponse> {

    @Override
    protected String getGroupId(LeaveGroupRequest req) {
        return req.data().groupId();
    }

    @Override
    protected void setGroupId(LeaveGroupRequest req, String groupId) {
        req.data().setGroupId(groupId);
    }
}
