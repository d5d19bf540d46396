/*
 * Adapts JoinGroup requests to the shared group-id rewrite: these two hooks read and overwrite the
 * group id held in the request data, and the inherited base class decides when they run.
 */
package com.mineza.policy.kafka.namespace.strategy;

import org.apache.kafka.common.requests.JoinGroupRequest;
import org.apache.kafka.common.requests.JoinGroupResponse;

/**
 * Rewrites the group id of a JoinGroup request.
 */
public class JoinGroupRewriteStrategy extends AbstractGroupIdRewriteStrategy<JoinGroupRequest, JoinGroupResponse> {

    @Override
    protected String getGroupId(JoinGroupRequest req) {
        return req.data().groupId();
    }

    @Override
    protected void setGroupId(JoinGroupRequest req, String groupId) {
        req.data().setGroupId(groupId);
    }
}
