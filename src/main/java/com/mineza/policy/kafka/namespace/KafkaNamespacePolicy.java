/*
 * A Kafka gateway policy that, for each client request, works out a namespace prefix and passes
 * it, together with the execution context, to a rewrite strategy chosen by the request's API key.
 * The prefix comes from evaluating the configured namespace expression with the context's template
 * engine and appending the configured separator. It is stored on the connection context, so later
 * requests on the same connection skip the evaluation. A null or blank result interrupts the
 * request with UNKNOWN_SERVER_ERROR, and no strategy runs. Strategies are built once per policy
 * instance into an EnumMap, and API keys absent from it fall back to
 * UnsupportedApiStrategy.INSTANCE.
 */
package com.mineza.policy.kafka.namespace;

import com.mineza.policy.kafka.namespace.configuration.KafkaNamespacePolicyConfiguration;
import com.mineza.policy.kafka.namespace.strategy.AddOffsetsToTxnRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.AddPartitionsToTxnRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.AlterConfigsRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.AlterPartitionReassignmentsRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.AlterReplicaLogDirsRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.ConsumerGroupDescribeRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.ConsumerGroupHeartbeatRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.CreateAclsRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.CreatePartitionsRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.CreateTopicsRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.DeleteAclsRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.DeleteGroupsRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.DeleteRecordsRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.DeleteTopicsRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.DescribeAclsRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.DescribeConfigsRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.DescribeGroupsRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.DescribeLogDirsRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.DescribeProducersRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.DescribeQuorumRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.DescribeTopicPartitionsRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.DescribeTransactionsRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.ElectLeadersRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.EndTxnRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.FetchRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.FindCoordinatorRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.HeartbeatRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.IncrementalAlterConfigsRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.InitProducerIdRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.JoinGroupRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.LeaveGroupRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.ListGroupsRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.ListOffsetsRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.ListPartitionReassignmentsRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.ListTransactionsRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.MetadataRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.OffsetCommitRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.OffsetDeleteRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.OffsetFetchRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.OffsetForLeaderEpochRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.ProduceRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.RewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.SyncGroupRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.TxnOffsetCommitRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.passthrough.PassthroughRewriteStrategy;
import com.mineza.policy.kafka.namespace.strategy.unsupported.UnsupportedApiStrategy;

import io.gravitee.gateway.reactive.api.context.kafka.KafkaExecutionContext;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.EnumMap;
import java.util.Map;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.slf4j.Logger;

/**
 * Holds only the configuration and the strategy map, both set in the constructor and never
 * reassigned or modified afterwards, so one instance can serve many requests; state that varies
 * per connection lives on the connection context instead.
 */
public class KafkaNamespacePolicy implements KafkaPolicy {

    /**
     * Passed through ctx.withLogger for the two warnings logged when a request is rejected over
     * its namespace.
     */
    private static final Logger log = NodeLoggerFactory.getLogger(KafkaNamespacePolicy.class);

    /**
     * Internal-attribute key on the connection context under which the resolved prefix (namespace
     * plus separator) is cached; a non-null value here skips expression evaluation in getPrefix.
     */
    public static final String ATTR_PREFIX = "gravitee.internal.attribute.kafka.namespace.prefix";

    /**
     * Identifier returned by id().
     */
    static final String POLICY_ID = "kafka-namespace";

    private final KafkaNamespacePolicyConfiguration configuration;
    /**
     * Lookup from API key to strategy; filled once by buildStrategies and afterwards only read
     * through getOrDefault in onRequest.
     */
    private final Map<ApiKeys, RewriteStrategy<?, ?>> strategies;

    /**
     * buildStrategies runs here, so every strategy object exists before the first request; the
     * configuration is only read later, when getPrefix evaluates the namespace on a cache miss.
     */
    public KafkaNamespacePolicy(KafkaNamespacePolicyConfiguration configuration) {
        this.configuration = configuration;
        this.strategies = buildStrategies();
    }

    @Override
    public String id() {
        return POLICY_ID;
    }

    @Override
    public Completable onRequest(KafkaExecutionContext ctx) {
        // The strategy runs only if getPrefix emits a prefix; when it completes empty or fails,
        // flatMapCompletable never calls the lambda and the returned Completable completes or
        // fails in the same way.
        return getPrefix(ctx).flatMapCompletable(prefix -> {
            // rewriteRequest is called synchronously inside the lambda, and nothing it returns is
            // used; any key not put in buildStrategies goes to UnsupportedApiStrategy.INSTANCE.
            strategies.getOrDefault(ctx.apiKey(), UnsupportedApiStrategy.INSTANCE).rewriteRequest(ctx, prefix);
            return Completable.complete();
        });
    }

    /**
     * Emits the prefix for this connection, or no value when the request is interrupted. Example:
     * if the namespace evaluates to team-a and the separator is '.', the first request emits and
     * caches team-a., and a second request on the same connection reads team-a. straight from the
     * attribute.
     */
    private Maybe<String> getPrefix(KafkaExecutionContext ctx) {
        // defer makes the cache lookup happen on subscription, once per request, rather than when
        // the Maybe is assembled, so a prefix cached by an earlier request on this connection is
        // seen.
        return Maybe.defer(() -> {
            // The resolved prefix is cached on the connection context.
            String cachedPrefix = ctx.connectionContext().getInternalAttribute(ATTR_PREFIX);
            // A cache hit returns without touching the template engine or the configuration.
            if (cachedPrefix != null) {
                return Maybe.just(cachedPrefix);
            }

            // Cache miss: evaluate the namespace expression as a String. Nothing is cached on
            // either rejection path, so a later request on the same connection evaluates the
            // expression again.
            return ctx
                .getTemplateEngine()
                .eval(configuration.getNamespace(), String.class)
                .switchIfEmpty(
                    Completable.defer(() -> {
                        // Reached only when evaluation emits no value, and Completable.defer keeps
                        // the log and the interrupt from running on successful evaluations; the
                        // interrupt converted with toMaybe never emits a value, so the flatMap
                        // below is skipped.
                        ctx.withLogger(log).warn("Namespace EL expression resolved to null — rejecting request");
                        return ctx.interruptWith(Errors.UNKNOWN_SERVER_ERROR);
                    }).toMaybe()
                )
                .flatMap(namespace -> {
                    // isBlank rejects whitespace-only values too, e.g. "  ", which would otherwise
                    // yield a prefix made of spaces and the separator.
                    if (namespace.isBlank()) {
                        ctx.withLogger(log).warn("Namespace EL expression resolved to blank — rejecting request");
                        return ctx.interruptWith(Errors.UNKNOWN_SERVER_ERROR).toMaybe();
                    }

                    // The separator is appended once here, so the cached value and what strategies
                    // receive are the same full prefix.
                    String prefix = namespace + configuration.getSeparator();
                    // Caching on the connection rather than the request ties the prefix to the
                    // connection's lifetime: if the expression would later evaluate differently,
                    // this connection keeps the first value it cached.
                    ctx.connectionContext().setInternalAttribute(ATTR_PREFIX, prefix);
                    return Maybe.just(prefix);
                });
        });
    }

    /**
     * Each client-facing key gets its own strategy object, while the keys under the passthrough
     * comments all share the one PassthroughRewriteStrategy.INSTANCE. EnumMap stores entries in an
     * array indexed by the enum's ordinal, so lookups need no hashing. An ApiKeys constant with no
     * put here is served by UnsupportedApiStrategy in onRequest.
     */
    private Map<ApiKeys, RewriteStrategy<?, ?>> buildStrategies() {
        Map<ApiKeys, RewriteStrategy<?, ?>> map = new EnumMap<>(ApiKeys.class);

        // A repeated put with the same key would silently replace the earlier strategy, so each
        // key is put only once in this method.
        map.put(ApiKeys.PRODUCE, new ProduceRewriteStrategy());
        map.put(ApiKeys.FETCH, new FetchRewriteStrategy());

        map.put(ApiKeys.JOIN_GROUP, new JoinGroupRewriteStrategy());
        map.put(ApiKeys.SYNC_GROUP, new SyncGroupRewriteStrategy());
        map.put(ApiKeys.HEARTBEAT, new HeartbeatRewriteStrategy());
        map.put(ApiKeys.LEAVE_GROUP, new LeaveGroupRewriteStrategy());
        map.put(ApiKeys.CONSUMER_GROUP_HEARTBEAT, new ConsumerGroupHeartbeatRewriteStrategy());
        map.put(ApiKeys.DESCRIBE_GROUPS, new DescribeGroupsRewriteStrategy());
        map.put(ApiKeys.DELETE_GROUPS, new DeleteGroupsRewriteStrategy());
        map.put(ApiKeys.CONSUMER_GROUP_DESCRIBE, new ConsumerGroupDescribeRewriteStrategy());
        map.put(ApiKeys.LIST_GROUPS, new ListGroupsRewriteStrategy());
        map.put(ApiKeys.LIST_OFFSETS, new ListOffsetsRewriteStrategy());

        map.put(ApiKeys.OFFSET_COMMIT, new OffsetCommitRewriteStrategy());
        map.put(ApiKeys.OFFSET_FETCH, new OffsetFetchRewriteStrategy());
        map.put(ApiKeys.OFFSET_FOR_LEADER_EPOCH, new OffsetForLeaderEpochRewriteStrategy());
        map.put(ApiKeys.OFFSET_DELETE, new OffsetDeleteRewriteStrategy());

        map.put(ApiKeys.FIND_COORDINATOR, new FindCoordinatorRewriteStrategy());
        map.put(ApiKeys.METADATA, new MetadataRewriteStrategy());
        map.put(ApiKeys.DESCRIBE_CONFIGS, new DescribeConfigsRewriteStrategy());
        map.put(ApiKeys.ALTER_CONFIGS, new AlterConfigsRewriteStrategy());
        map.put(ApiKeys.INCREMENTAL_ALTER_CONFIGS, new IncrementalAlterConfigsRewriteStrategy());

        map.put(ApiKeys.CREATE_TOPICS, new CreateTopicsRewriteStrategy());
        map.put(ApiKeys.DELETE_TOPICS, new DeleteTopicsRewriteStrategy());
        map.put(ApiKeys.CREATE_PARTITIONS, new CreatePartitionsRewriteStrategy());
        map.put(ApiKeys.DELETE_RECORDS, new DeleteRecordsRewriteStrategy());
        map.put(ApiKeys.DESCRIBE_TOPIC_PARTITIONS, new DescribeTopicPartitionsRewriteStrategy());
        map.put(ApiKeys.DESCRIBE_LOG_DIRS, new DescribeLogDirsRewriteStrategy());
        map.put(ApiKeys.ELECT_LEADERS, new ElectLeadersRewriteStrategy());
        map.put(ApiKeys.ALTER_PARTITION_REASSIGNMENTS, new AlterPartitionReassignmentsRewriteStrategy());
        map.put(ApiKeys.LIST_PARTITION_REASSIGNMENTS, new ListPartitionReassignmentsRewriteStrategy());
        map.put(ApiKeys.DESCRIBE_PRODUCERS, new DescribeProducersRewriteStrategy());
        map.put(ApiKeys.ALTER_REPLICA_LOG_DIRS, new AlterReplicaLogDirsRewriteStrategy());
        map.put(ApiKeys.DESCRIBE_QUORUM, new DescribeQuorumRewriteStrategy());
        map.put(ApiKeys.DESCRIBE_ACLS, new DescribeAclsRewriteStrategy());
        map.put(ApiKeys.CREATE_ACLS, new CreateAclsRewriteStrategy());
        map.put(ApiKeys.DELETE_ACLS, new DeleteAclsRewriteStrategy());

        // ── Transactional APIs ────────────────────────────────────────────────────
        map.put(ApiKeys.INIT_PRODUCER_ID, new InitProducerIdRewriteStrategy());
        // The transactional keys, like the group, offset and topic keys above, each get a
        // dedicated strategy class rather than the passthrough instance.
        map.put(ApiKeys.ADD_PARTITIONS_TO_TXN, new AddPartitionsToTxnRewriteStrategy());
        map.put(ApiKeys.ADD_OFFSETS_TO_TXN, new AddOffsetsToTxnRewriteStrategy());
        map.put(ApiKeys.END_TXN, new EndTxnRewriteStrategy());
        map.put(ApiKeys.TXN_OFFSET_COMMIT, new TxnOffsetCommitRewriteStrategy());
        map.put(ApiKeys.DESCRIBE_TRANSACTIONS, new DescribeTransactionsRewriteStrategy());
        map.put(ApiKeys.LIST_TRANSACTIONS, new ListTransactionsRewriteStrategy());

        // ── Passthrough ───────────────────────────────────────────────────────────
        map.put(ApiKeys.WRITE_TXN_MARKERS, PassthroughRewriteStrategy.INSTANCE);
        // Passthrough entries still go through onRequest the normal way: the prefix is resolved
        // first, and a null or blank namespace rejects these requests as well.
        map.put(ApiKeys.ALLOCATE_PRODUCER_IDS, PassthroughRewriteStrategy.INSTANCE);
        // inter-broker
        map.put(ApiKeys.LEADER_AND_ISR, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.STOP_REPLICA, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.UPDATE_METADATA, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.CONTROLLED_SHUTDOWN, PassthroughRewriteStrategy.INSTANCE);
        // protocol
        map.put(ApiKeys.SASL_HANDSHAKE, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.API_VERSIONS, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.SASL_AUTHENTICATE, PassthroughRewriteStrategy.INSTANCE);
        // delegation tokens
        map.put(ApiKeys.CREATE_DELEGATION_TOKEN, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.RENEW_DELEGATION_TOKEN, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.EXPIRE_DELEGATION_TOKEN, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.DESCRIBE_DELEGATION_TOKEN, PassthroughRewriteStrategy.INSTANCE);
        // quotas & SCRAM
        map.put(ApiKeys.DESCRIBE_CLIENT_QUOTAS, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.ALTER_CLIENT_QUOTAS, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.DESCRIBE_USER_SCRAM_CREDENTIALS, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.ALTER_USER_SCRAM_CREDENTIALS, PassthroughRewriteStrategy.INSTANCE);
        // KRaft/Raft quorum
        map.put(ApiKeys.VOTE, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.BEGIN_QUORUM_EPOCH, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.END_QUORUM_EPOCH, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.ALTER_PARTITION, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.UPDATE_FEATURES, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.ENVELOPE, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.FETCH_SNAPSHOT, PassthroughRewriteStrategy.INSTANCE);
        // cluster and broker registration
        map.put(ApiKeys.DESCRIBE_CLUSTER, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.BROKER_REGISTRATION, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.BROKER_HEARTBEAT, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.UNREGISTER_BROKER, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.CONTROLLER_REGISTRATION, PassthroughRewriteStrategy.INSTANCE);
        // telemetry
        map.put(ApiKeys.GET_TELEMETRY_SUBSCRIPTIONS, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.PUSH_TELEMETRY, PassthroughRewriteStrategy.INSTANCE);
        // Miscellaneous
        map.put(ApiKeys.ASSIGN_REPLICAS_TO_DIRS, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.LIST_CLIENT_METRICS_RESOURCES, PassthroughRewriteStrategy.INSTANCE);
        // SHARE_FETCH and SHARE_ACKNOWLEDGE are mapped to the passthrough instance rather than a
        // dedicated strategy, unlike FETCH above.
        map.put(ApiKeys.SHARE_FETCH, PassthroughRewriteStrategy.INSTANCE);
        map.put(ApiKeys.SHARE_ACKNOWLEDGE, PassthroughRewriteStrategy.INSTANCE);

        // The returned map is stored in a final field and is not written to again, so concurrent
        // requests only ever read it.
        return map;
    }
}
