/*
 * Checks how the namespace is worked out: the default separator, and a namespace read by
 * expression from connection attributes. The test expects that namespace to be fixed for the
 * connection once it first resolves to a non-blank value, and any refusal to reach the client as
 * UNKNOWN_SERVER_ERROR.
 */
package com.mineza.policy.kafka.namespace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.message.DeleteGroupsRequestData;
import org.apache.kafka.common.message.DeleteGroupsResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.requests.DeleteGroupsRequest;
import org.junit.jupiter.api.Test;

class NamespaceTest extends StandInGatewayTest {

    /**
     * Sends DeleteGroups v2 for "g" and returns the group names the broker got, or null after
     * asserting the refusal.
     */
    private List<String> deleteGroup() {
        AbstractResponse reply = exchange(
            request(new DeleteGroupsRequestData().setGroupsNames(List.of("g")), 2),
            (DeleteGroupsRequest got) -> new DeleteGroupsResponseData()
        );
        // A null received means the policy refused the request, which must reach the client as one
        // UNKNOWN_SERVER_ERROR.
        if (received == null) {
            assertEquals(Map.of(Errors.UNKNOWN_SERVER_ERROR, 1), reply.errorCounts());
            return null;
        }
        return ((DeleteGroupsRequest) received).data().groupsNames();
    }

    @Test
    void separatorDefaultsToDot() {
        assertEquals(List.of("team-a.g"), deleteGroup());
    }

    @Test
    void expressionReadsTheConnectionAttributesOnceForTheConnection() {
        // load replaces the policy with one whose namespace comes from the "tenant" attribute and
        // whose separator is "-".
        policy = load("{\"namespace\":\"{#context.attributes['tenant']}\",\"separator\":\"-\"}");
        // Nothing, then blanks: refused, the broker is not reached, and nothing is cached.
        assertNull(deleteGroup());
        connection.attributes.put("tenant", "  ");
        assertNull(deleteGroup());
        connection.attributes.put("tenant", "acme");
        // With "acme" and separator "-", the group "g" becomes "acme-g".
        assertEquals(List.of("acme-g"), deleteGroup());
        // The attribute changes, but the forwarded id stays "acme-g", because the namespace was
        // fixed by the first non-blank value.
        connection.attributes.put("tenant", "other");
        assertEquals(List.of("acme-g"), deleteGroup());
    }
}
