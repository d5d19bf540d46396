/*
 * Checks how the policy rewrites the three ACL admin APIs, with the namespace prefix "team-a.".
 * Each call to exchange sends a client request through the policy and lets a lambda answer as the
 * broker. The test then looks at received, the request as forwarded, and at the reply the client
 * gets. Creations must prefix only bindings on namespaced resource types. Describe and delete must
 * prefix their filters and keep only this namespace's results. Delete filters that could match
 * outside the namespace must be refused with CLUSTER_AUTHORIZATION_FAILED before anything reaches
 * the broker.
 */
package com.mineza.policy.kafka.namespace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.kafka.common.acl.AclOperation;
import org.apache.kafka.common.acl.AclPermissionType;
import org.apache.kafka.common.message.CreateAclsRequestData;
import org.apache.kafka.common.message.CreateAclsResponseData;
import org.apache.kafka.common.message.DeleteAclsRequestData;
import org.apache.kafka.common.message.DeleteAclsResponseData;
import org.apache.kafka.common.message.DescribeAclsRequestData;
import org.apache.kafka.common.message.DescribeAclsResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;
import org.apache.kafka.common.resource.PatternType;
import org.apache.kafka.common.resource.ResourceType;
import org.junit.jupiter.api.Test;

class AclTest extends StandInGatewayTest {

    /**
     * Wire codes of the enum constants, since the ACL message fields take bytes.
     */
    private static final byte LITERAL = PatternType.LITERAL.code();
    private static final byte READ = AclOperation.READ.code();
    private static final byte ALLOW = AclPermissionType.ALLOW.code();

    /**
     * Every creation is READ/ALLOW, so only the resource type, the name and the pattern differ
     * between bindings.
     */
    private static CreateAclsRequestData.AclCreation creation(ResourceType type, String name, PatternType pattern) {
        return new CreateAclsRequestData.AclCreation().setResourceType(type.code()).setResourceName(name).setResourcePatternType(pattern.code())
            .setOperation(READ).setPermissionType(ALLOW);
    }

    @Test
    void createRenamesNamespacedBindingsOnly() {
        // Topic, group and transactional-id bindings must get "team-a." whatever their pattern
        // type, PREFIXED included, while the CLUSTER binding keeps "kafka-cluster".
        exchange(
            request(new CreateAclsRequestData().setCreations(List.of(
                creation(ResourceType.TOPIC, "orders", PatternType.LITERAL),
                creation(ResourceType.GROUP, "g", PatternType.PREFIXED),
                creation(ResourceType.TRANSACTIONAL_ID, "tx", PatternType.LITERAL),
                creation(ResourceType.CLUSTER, "kafka-cluster", PatternType.LITERAL)
            ))),
            (AbstractRequest got) -> new CreateAclsResponseData()
        );
        assertNames(received.data(), "team-a.orders", "team-a.g", "team-a.tx", "kafka-cluster");
    }

    @Test
    void describePrefixesItsFilterAndDropsOtherTenantsAcls() {
        // The broker answer, built with tenants, holds "orders" in more than one namespace; the
        // reply must list only team-a's, stripped back to "orders".
        AbstractResponse reply = exchange(
            request(new DescribeAclsRequestData().setResourceTypeFilter(ResourceType.TOPIC.code()).setResourceNameFilter("orders").setPatternTypeFilter(LITERAL).setOperation(READ).setPermissionType(ALLOW)),
            (AbstractRequest got) -> new DescribeAclsResponseData().setResources(tenants(
                "orders",
                n -> new DescribeAclsResponseData.DescribeAclsResource().setResourceType(ResourceType.TOPIC.code()).setResourceName(n).setPatternType(LITERAL)
            ))
        );
        assertNames(received.data(), "team-a.orders");
        assertNames(reply.data(), "orders");
    }

    /**
     * Sends one READ/ALLOW filter on "orders" with the given resource type and pattern. The broker
     * lambda answers with matching ACLs built by tenants, but it only runs if the policy forwards
     * the filter.
     */
    private AbstractResponse delete(ResourceType type, PatternType pattern) {
        DeleteAclsRequestData.DeleteAclsFilter filter = new DeleteAclsRequestData.DeleteAclsFilter()
            .setResourceTypeFilter(type.code())
            .setResourceNameFilter("orders")
            .setPatternTypeFilter(pattern.code())
            .setOperation(READ)
            .setPermissionType(ALLOW);
        return exchange(
            request(new DeleteAclsRequestData().setFilters(List.of(filter))),
            (AbstractRequest got) -> new DeleteAclsResponseData().setFilterResults(List.of(new DeleteAclsResponseData.DeleteAclsFilterResult().setMatchingAcls(tenants(
                "orders",
                n -> new DeleteAclsResponseData.DeleteAclsMatchingAcl().setResourceType(type.code()).setResourceName(n).setPatternType(LITERAL)
                    .setOperation(READ).setPermissionType(ALLOW)
            ))))
        );
    }

    @Test
    void deletePrefixesItsFiltersAndRefusesFiltersBeyondTheNamespace() {
        AbstractResponse reply = delete(ResourceType.TOPIC, PatternType.LITERAL);
        assertNames(received.data(), "team-a.orders");
        assertNames(reply.data(), "orders");

        // An ANY resource type or a MATCH pattern could reach names outside team-a, so both
        // filters must be refused.
        List<Supplier<AbstractResponse>> refusals = List.of(
            () -> delete(ResourceType.ANY, PatternType.LITERAL),
            () -> delete(ResourceType.TOPIC, PatternType.MATCH)
        );
        for (Supplier<AbstractResponse> refusal : refusals) {
            // received was set by the earlier delete, so a null here shows that exchange resets it
            // and that the refused request never reached the broker.
            assertEquals(Map.of(Errors.CLUSTER_AUTHORIZATION_FAILED, 1), refusal.get().errorCounts());
            assertNull(received);
        }
    }
}
