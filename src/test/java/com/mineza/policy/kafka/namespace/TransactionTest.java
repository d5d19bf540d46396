/*
 * Checks how the policy treats transactional ids, group ids and topics in transaction requests for
 * namespace team-a: outgoing names get the team-a. prefix, and replies come back bare, with the
 * other tenant's entries removed or marked. Requests go at their API's latest version, except
 * AddPartitionsToTxn, which is tried at version 3 with one transaction and at version 4 with a
 * batch of transactions.
 */
package com.mineza.policy.kafka.namespace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.message.AddOffsetsToTxnRequestData;
import org.apache.kafka.common.message.AddPartitionsToTxnRequestData;
import org.apache.kafka.common.message.AddPartitionsToTxnResponseData;
import org.apache.kafka.common.message.DescribeTransactionsRequestData;
import org.apache.kafka.common.message.DescribeTransactionsResponseData;
import org.apache.kafka.common.message.EndTxnRequestData;
import org.apache.kafka.common.message.InitProducerIdRequestData;
import org.apache.kafka.common.message.ListTransactionsRequestData;
import org.apache.kafka.common.message.ListTransactionsResponseData;
import org.apache.kafka.common.message.TxnOffsetCommitRequestData;
import org.apache.kafka.common.message.TxnOffsetCommitResponseData;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AbstractRequest;
import org.apache.kafka.common.requests.AbstractResponse;
import org.junit.jupiter.api.Test;

class TransactionTest extends StandInGatewayTest {

    @Test
    void producerAndCommitRequestsPrefixTheirIds() {
        List<ApiMessage> requests = List.of(
            new InitProducerIdRequestData().setTransactionalId("tx"),
            new EndTxnRequestData().setTransactionalId("tx"),
            new AddOffsetsToTxnRequestData().setTransactionalId("tx").setGroupId("g")
        );
        for (ApiMessage data : requests) {
            // These three replies carry no names, so the broker's empty default response is
            // enough, and only the request side is checked.
            exchange(request(data), (AbstractRequest got) -> got.apiKey().messageType.newResponse());
            assertNames(received.data(), "team-a.tx");
        }
        // The last one, AddOffsetsToTxn, also names the group.
        assertNames(received.data(), "team-a.g");

        // TxnOffsetCommit carries all three kinds of name, and its reply lists both tenants'
        // orders, of which only team-a's may come back, bare.
        AbstractResponse reply = exchange(
            request(new TxnOffsetCommitRequestData().setTransactionalId("tx").setGroupId("g").setTopics(
                List.of(new TxnOffsetCommitRequestData.TxnOffsetCommitRequestTopic().setName("orders"))
            )),
            (AbstractRequest got) -> new TxnOffsetCommitResponseData().setTopics(tenants("orders", n -> new TxnOffsetCommitResponseData.TxnOffsetCommitResponseTopic().setName(n)))
        );
        assertNames(received.data(), "team-a.tx", "team-a.g", "team-a.orders");
        assertNames(reply.data(), "orders");
    }

    /**
     * Builds a new collection on every call, so the two versions' requests share no elements.
     */
    private static AddPartitionsToTxnRequestData.AddPartitionsToTxnTopicCollection orders() {
        var topics = new AddPartitionsToTxnRequestData.AddPartitionsToTxnTopicCollection();
        topics.add(new AddPartitionsToTxnRequestData.AddPartitionsToTxnTopic().setName("orders"));
        return topics;
    }

    private static AddPartitionsToTxnResponseData.AddPartitionsToTxnTopicResultCollection ordersResult() {
        var results = new AddPartitionsToTxnResponseData.AddPartitionsToTxnTopicResultCollection();
        // Already prefixed, as a broker answers for the name it was sent.
        results.add(new AddPartitionsToTxnResponseData.AddPartitionsToTxnTopicResult().setName("team-a.orders"));
        return results;
    }

    @Test
    void addPartitionsPrefixesIdsAndTopicsAtBothVersionsAndStripsTheReply() {
        AbstractResponse reply = exchange(
            request(new AddPartitionsToTxnRequestData().setV3AndBelowTransactionalId("tx").setV3AndBelowTopics(orders()), 3),
            (AbstractRequest got) -> new AddPartitionsToTxnResponseData().setResultsByTopicV3AndBelow(ordersResult())
        );
        assertNames(received.data(), "team-a.tx", "team-a.orders");
        assertNames(reply.data(), "orders");

        var transactions = new AddPartitionsToTxnRequestData.AddPartitionsToTxnTransactionCollection();
        transactions.add(new AddPartitionsToTxnRequestData.AddPartitionsToTxnTransaction().setTransactionalId("tx").setTopics(orders()));
        var results = new AddPartitionsToTxnResponseData.AddPartitionsToTxnResultCollection();
        results.add(new AddPartitionsToTxnResponseData.AddPartitionsToTxnResult().setTransactionalId("team-a.tx").setTopicResults(ordersResult()));
        // Version 4 batches transactions; the per-transaction result must come back with both the
        // id and its topic stripped.
        reply = exchange(
            request(new AddPartitionsToTxnRequestData().setTransactions(transactions), 4),
            (AbstractRequest got) -> new AddPartitionsToTxnResponseData().setResultsByTransaction(results)
        );
        assertNames(received.data(), "team-a.tx", "team-a.orders");
        assertNames(reply.data(), "tx", "orders");
    }

    @Test
    void describeAndListShowOnlyTheNamespacesTransactions() {
        AbstractResponse reply = exchange(
            request(new DescribeTransactionsRequestData().setTransactionalIds(List.of("tx"))),
            (AbstractRequest got) -> new DescribeTransactionsResponseData().setTransactionStates(
                tenants("tx", n -> new DescribeTransactionsResponseData.TransactionState().setTransactionalId(n))
            )
        );
        assertNames(received.data(), "team-a.tx");
        assertNames(reply.data(), "tx");
        // Two states remain: the team-a one with no error, and one marked
        // TRANSACTIONAL_ID_NOT_FOUND that, as the assertNames above shows, no longer names team-b.
        assertEquals(Map.of(Errors.NONE, 1, Errors.TRANSACTIONAL_ID_NOT_FOUND, 1), reply.errorCounts());

        // The request names no id, so only the reply is checked: it must keep tx and lose
        // team-b.tx.
        reply = exchange(
            request(new ListTransactionsRequestData()),
            (AbstractRequest got) -> new ListTransactionsResponseData().setTransactionStates(
                tenants("tx", n -> new ListTransactionsResponseData.TransactionState().setTransactionalId(n))
            )
        );
        assertNames(reply.data(), "tx");
    }
}
