/*
 * Gives the base group-id strategy read and write access to the group id of a SyncGroup request;
 * no topic names are touched here.
 */
package com.mineza.policy.kafka.namespace.strategy;

import org.apache.kafka.common.requests.SyncGroupRequest;
import org.apache.kafka.common.requests.SyncGroupResponse;

public class SyncGroupRewriteStrategy extends AbstractGroupIdRewriteStrategy<SyncGroupRequest, SyncGroupResponse> {

    @Override
    protected String getGroupId(SyncGroupRequest req) {
        return req.data().groupId();
    }

    @Override
    protected void setGroupId(SyncGroupRequest req, String groupId) {
        req.data().setGroupId(groupId);
    }
}
