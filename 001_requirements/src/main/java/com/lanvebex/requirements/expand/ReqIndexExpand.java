package com.lanvebex.requirements.expand;

import com.lanvebex.federated_search.exceptions.FederatedSearchException;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import matrix.db.Context;

/**
 * Builder-style client for the index expand service. Each with* call replaces earlier settings
 * instead of merging, and some calls clear others: timeout, maxResults and customParams exclude
 * each other, and so do expandLevel and filter/aggregationProcessors.
 */
public final class ReqIndexExpand {
    private final Context ctx;

    public static ReqIndexExpand create(Context ctx) {
        Objects.requireNonNull(ctx);
        return new ReqIndexExpand(ctx);
    }

    /**
     * Sets a collection of expandable relationship types.
     *
     * @param types Collection of relationship types.
     * @return This instance for call chaining.
     * @throws ReqIndexExpandException "*" not supported. The collection may be
     *                                modified afterwards.
     **/
    public ReqIndexExpand withRelTypes(Collection<String> types) throws ReqIndexExpandException {
        Objects.requireNonNull(types);
        if (types.isEmpty() || types.contains("") || types.contains("*")) {
            throw new ReqIndexExpandException(ReqIndexExpandException.ErrorCode.DEFAULT_ERROR,
                    "Invalid relationships for expand");
        }
        // Copied so later changes to the caller's collection do not affect this instance.
        this.relTypes = new HashSet<>(types);
        return this;
    }

    /**
     * Sets a collection of expandable business entity types.
     *
     * @param types Collection of business entity types.
     * @return This instance for call chaining.
     * @throws ReqIndexExpandException "*" not supported. The collection may be
     *                                modified afterwards.
     **/
    public ReqIndexExpand withBusTypes(Collection<String> types) throws ReqIndexExpandException {
        Objects.requireNonNull(types);
        if (types.isEmpty() || types.contains("") || types.contains("*")) {
            throw new ReqIndexExpandException(ReqIndexExpandException.ErrorCode.DEFAULT_ERROR,
                    "Invalid types for expand");
        }
        this.busTypes = new HashSet<>(types);
        return this;
    }

    /**
     * Sets a collection of additional attribute names for the business entities in
     * the expand tree.
     *
     * @param selects Collection of attribute names.
     * @return This instance for call chaining.
     **/
    public ReqIndexExpand withBusSelects(Collection<String> selects) {
        Objects.requireNonNull(selects); // May be empty
        this.busSelects = new HashSet<>(selects);
        return this;
    }

    /**
     * Sets a collection of additional computation names for the business entities
     * in the expand tree.
     *
     * @param selects Collection of computation names.
     * @return This instance for call chaining.
     **/
    public ReqIndexExpand withBusComputeSelects(Collection<String> selects) {
        Objects.requireNonNull(selects); // May be empty
        this.busComputeSelects = new HashSet<>(selects);
        return this;
    }

    /**
     * Sets a collection of additional attribute names for the relationships in the
     * expand tree.
     *
     * @param selects Collection of attribute names.
     * @return This instance for call chaining.
     **/
    public ReqIndexExpand withRelSelects(Collection<String> selects) {
        Objects.requireNonNull(selects); // May be empty
        this.relSelects = new HashSet<>(selects);
        return this;
    }

    /**
     * Sets the maximum expand response time.
     *
     * @param timeoutMs Timeout in milliseconds, must be positive.
     * @return This instance for call chaining.
     **/
    public ReqIndexExpand withTimeout(int timeoutMs) throws ReqIndexExpandException {
        if (timeoutMs <= 0) {
            throw new ReqIndexExpandException(ReqIndexExpandException.ErrorCode.DEFAULT_ERROR, "Invalid timeout");
        }
        // A custom parameter object would otherwise take precedence in getParameters and hide this
        // timeout.
        this.customParams = null;
        this.timeout = timeoutMs;
        return this;
    }

    /**
     * Sets the maximum number of expand results.
     *
     * @param max Maximum number of results, must be positive.
     * @return This instance for call chaining.
     **/
    public ReqIndexExpand withMaxResults(int max) throws ReqIndexExpandException {
        if (max <= 0) {
            throw new ReqIndexExpandException(ReqIndexExpandException.ErrorCode.DEFAULT_ERROR, "Invalid maximum result");
        }
        // Cleared for the same reason as in withTimeout: customParams would otherwise win over
        // maxResults.
        this.customParams = null;
        this.maxResults = max;
        return this;
    }

    /**
     * Sets key-value custom expand parameters. Overrides timeout and results max (see
     * {@link #withMaxResults(int)} and {@link #withTimeout(int)}).
     *
     * @param parameters The custom parameters (cannot be null, may be empty).
     * @return This instance for call chaining.
     **/
    public ReqIndexExpand withCustomParameters(JsonObject parameters) {
        Objects.requireNonNull(parameters);
        // Custom parameters replace both limits, so the typed values are dropped to keep one
        // source of truth.
        this.timeout = null;
        this.maxResults = null;
        this.customParams = parameters;
        return this;
    }

    /**
     * Sets the expand depth.
     * 
     * @param level Expand level. 0 for no expand, -1 for all levels.
     * @return This instance for call chaining.
     **/
    public ReqIndexExpand withExpandLevel(int level) throws ReqIndexExpandException {
        if (level < -1) {
            throw new ReqIndexExpandException(ReqIndexExpandException.ErrorCode.DEFAULT_ERROR, "Invalid expand level");
        }
        this.expandLevel = level;
        // Clearing these lets getFilter and getAggregationProcessors fall back to the "all" filter
        // and a truncate processor built from this level.
        this.filter = null;
        this.aggregationProcessors = null;
        return this;
    }

    /**
     * An instrument to configure advanced filtering or aggregation processing
     * behavior. When using this attribute, clients need to specify a json string
     * that contains the filter condition in the field "filter" and/or the
     * aggregation processors expression in the field "aggregation_processors".
     * If unused, based on the value of the configured expand level, the filter
     * defaults to the "all" predicate, and aggregation processors are generated to
     * expand up to the desired level. If these defaults don't do the job, this
     * method allows to set the filter and the aggregation processors for requests
     * that require more complex use cases.
     *
     * @param expression A valid json object as described above.
     * @return This instance for call chaining.
     **/
    public ReqIndexExpand withFilterAndAggregationProcessors(String expression) throws ReqIndexExpandException {
        Objects.requireNonNull(expression);
        if (expression.isEmpty()) {
            throw new ReqIndexExpandException(ReqIndexExpandException.ErrorCode.DEFAULT_ERROR,
                    "Invalid filter/aggregation processors expression");
        }
        JsonObject filter = null;
        JsonArray aggregationProcessors = null;
        try (
                JsonReader jsonReader = Json.createReader(new StringReader(expression))) {
            // Fails on non-object JSON such as an array, and getJsonObject/getJsonArray throw if a
            // key holds the wrong type; the catch below turns both into a ReqIndexExpandException.
            JsonObject json = jsonReader.readObject();
            if (json.containsKey("filter")) {
                filter = json.getJsonObject("filter");
            }
            if (json.containsKey("aggregation_processors")) {
                aggregationProcessors = json.getJsonArray("aggregation_processors");
            }
        } catch (Exception e) {
            throw new ReqIndexExpandException(ReqIndexExpandException.ErrorCode.DEFAULT_ERROR,
                    "Invalid filter/aggregation processors expression");
        }
        // At least one of the two keys must be present, otherwise the call would silently behave
        // like the defaults.
        if (Objects.isNull(filter) && Objects.isNull(aggregationProcessors)) {
            throw new ReqIndexExpandException(ReqIndexExpandException.ErrorCode.DEFAULT_ERROR,
                    "Invalid filter/aggregation processor pair");
        }
        this.filter = filter;
        this.aggregationProcessors = aggregationProcessors;
        // Overridden by the filter / aggregation processors
        this.expandLevel = -1;
        return this;
    }

    /**
     * Performs an expand query using the index expand service.
     * This method passes through the request to service and builds expand trees
     * from the service's response.
     *
     * @param physicalIds Physical ids of expand roots.
     * @return One expand tree per requested root, bound to its physical id.
     * @throws ReqIndexExpandException - Invalid root - Cycle detected - Service
     *                                 error
     *
     **/
    public Map<String, ReqBusExpandNode> expand(Collection<String> physicalIds) throws ReqIndexExpandException {
        Objects.requireNonNull(physicalIds);
        if (physicalIds.isEmpty()) {
            throw new ReqIndexExpandException(ReqIndexExpandException.ErrorCode.DEFAULT_ERROR, "Nothing to expand");
        }
        // Types are never set to an empty set by the setters, so an empty set here means
        // withRelTypes was never called.
        if (this.relTypes.isEmpty()) {
            throw new ReqIndexExpandException(ReqIndexExpandException.ErrorCode.DEFAULT_ERROR,
                    "No relationships for expand");
        }
        if (this.busTypes.isEmpty()) {
            throw new ReqIndexExpandException(ReqIndexExpandException.ErrorCode.DEFAULT_ERROR, "No types for expand");
        }

        JsonObject json = null;

        {
            try {
                final JsonObject indexQuery = buildIndexQuery(physicalIds);
                // Only FederatedSearchException is converted; a malformed response from readObject
                // propagates as an unchecked JSON exception.
                final String rawResponse = IReqCVExpandAPI.getInstance().runExpandQuery(ctx, indexQuery.toString());
                try (
                        JsonReader jsonReader = Json.createReader(new StringReader(rawResponse))) {
                    json = jsonReader.readObject();
                }

            } catch (FederatedSearchException e) {
                throw new ReqIndexExpandException(ReqIndexExpandException.ErrorCode.DEFAULT_ERROR, e.getMessage());
            }
        }

        // The response is rejected as a whole if any root reported an error, even when other roots
        // succeeded.
        final ReqIndexExpandException e = checkCvExpandResponse(json);
        if (Objects.nonNull(e)) {
            throw e;
        }
        return buildExpandTrees(physicalIds, json);

    }

    /**
     * Performs an expand query using the index expand service.
     * This method passes through the request to service and builds expand trees
     * from the service's response.
     *
     * @param physicalId Physical id of the expand root.
     * @return The expand tree for the given root.
     * @throws ReqIndexExpandException - physicalId is not a valid root - Cycle
     *                                 detected - Service error
     *
     **/
    public ReqBusExpandNode expand(String physicalId) throws ReqIndexExpandException {
        Objects.requireNonNull(physicalId);
        // Returns null if the root is absent from the response without an error being reported.
        return this.expand(Arrays.asList(physicalId)).get(physicalId);
    }

    private JsonObject buildIndexQuery(Collection<String> physicalRootIds) {
        // Query
        final JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();
        // Batch
        final JsonObjectBuilder batchBuilder = Json.createObjectBuilder();
        batchBuilder.add("expands", createExpandList(physicalRootIds));
        jsonBuilder.add("batch", batchBuilder);
        // Outputs
        jsonBuilder.add("outputs", createOutputs());
        return jsonBuilder.build();
    }

    /* Index to ReqIndexExpandException conversion */

    /**
     * Service error codes that are recognized when converting to
     * ReqIndexExpandException.
     **/
    private enum ReqCvErrorCode {
        INVALID_ROOT, CYCLE_DETECTED, INTERNAL_ERROR;

        /**
         * Unknown or null codes give an empty Optional so the caller can keep the raw code in the
         * message.
         */
        static Optional<ReqCvErrorCode> from(String errorCode) {
            return Stream.of(values()).filter(code -> code.name().equals(errorCode)).findAny();
        }
    }

    private static ReqIndexExpandException asReqIndexException(JsonObject error) {
        Objects.requireNonNull(error);
        // getString throws if "code" or "reason" is missing or not a string.
        final String errorCode = error.getString("code");
        final String message = error.getString("reason");

        final Optional<ReqCvErrorCode> cvErrorCode = ReqCvErrorCode.from(error.getString("code"));

        if (cvErrorCode.isEmpty()) {
            // We cannot try to guess error code from message
            return new ReqIndexExpandException(ReqIndexExpandException.ErrorCode.DEFAULT_ERROR,
                    String.format("%s: %s", errorCode, message));
        }

        final ReqCvErrorCode code = cvErrorCode.get();
        if (code == ReqCvErrorCode.INVALID_ROOT) {
            return new ReqIndexExpandException(ReqIndexExpandException.ErrorCode.INVALID_ROOT, message);
        } else if (code == ReqCvErrorCode.CYCLE_DETECTED) {
            return new ReqIndexExpandException(ReqIndexExpandException.ErrorCode.CYCLE_DETECTED, message);
        } else {
            // INTERNAL_ERROR is recognized but has no matching ErrorCode, so it is reported as
            // DEFAULT_ERROR.
            return new ReqIndexExpandException(ReqIndexExpandException.ErrorCode.DEFAULT_ERROR,
                    String.format("Internal error - %s should be converted to a ReqIndexExpandException", errorCode));
        }
    }

    private static ReqIndexExpandException checkCvExpandResponse(JsonObject json) {
        // Any 'errors' failure on any expand root => Expand query has failed
        if (!json.containsKey("errors")) {
            // No error
            return null;
        }
        final JsonArray errors = json.getJsonArray("errors");
        if (errors.isEmpty()) {
            // No error
            return null;
        } else {
            // Only the first error is reported; any further entries are dropped.
            return asReqIndexException(errors.getJsonObject(0));
        }
    }

    /* Response parse to ReqIndexExpand trees conversion */

    private static Map<String, ReqBusExpandNode> buildExpandTrees(Collection<String> rootPhysicalIds, JsonObject json) {
        final Map<String, ReqBusExpandNode> busNodes = new HashMap<>();
        final Map<String, ReqRelExpandNode> relNodes = new HashMap<>();

        // Parsing
        final JsonArray graphs = json.getJsonArray("results");
        for (final JsonValue node : graphs) {
            // (This should be a JsonObject...)
            final JsonObject jsonNode = toJsonObject(node);
            if (Objects.isNull(jsonNode)) {
                // Should not happen. Just skip / don't accept
                continue;
            }
            // Throws if "resourceid" or "type" is missing or empty, which fails the whole tree
            // build.
            final ReqIndexNodeAttributes nodeAttributes = new ReqIndexNodeAttributes(jsonNode);
            // Only rels have from+to attributes
            final boolean isRel = nodeAttributes.getStringValue("from").isPresent()
                    && nodeAttributes.getStringValue("to").isPresent();
            if (isRel) {
                final ReqRelExpandNode relNode = new ReqRelExpandNode(nodeAttributes);
                // Nodes are keyed by physical id, so a duplicate id in the results keeps only the
                // last node.
                relNodes.put(nodeAttributes.getPhysicalId(), relNode);
            } else {
                final ReqBusExpandNode busNode = new ReqBusExpandNode(nodeAttributes);
                busNodes.put(nodeAttributes.getPhysicalId(), busNode);
            }
        }

        // Link bus and rel children to their parents
        for (ReqRelExpandNode relNode : relNodes.values()) {
            // The "to" and "from" values are present because isRel required both. get on the bus
            // map returns null if the endpoint object was not returned; setChildBusNode then
            // throws, and a missing parent throws on addChildRelNode.
            final ReqBusExpandNode child = busNodes.get(relNode.getStringValue("to").get());
            relNode.setChildBusNode(child);
            final ReqBusExpandNode parent = busNodes.get(relNode.getStringValue("from").get());
            parent.addChildRelNode(relNode);
        }

        // Filter out bus roots
        return busNodes.entrySet().stream().filter(node -> rootPhysicalIds.contains(node.getKey()))
                .collect(Collectors.toMap(node -> node.getKey(), node -> node.getValue()));
    }

    /* Query building utilities */

    private JsonArrayBuilder createExpandList(Collection<String> rootIds) {

        JsonArrayBuilder expands = Json.createArrayBuilder();

        for (String rootId : rootIds) {
            JsonObjectBuilder expand = Json.createObjectBuilder();
            // Each expand gets a unique label made of the user name and a random UUID, e.g.
            // "jdoe-Requirements-<uuid>".
            expand.add("label", String.format("%s-Requirements-%s", ctx.getUser(), UUID.randomUUID().toString()));

            JsonObjectBuilder root = Json.createObjectBuilder();
            root.add("physical_id", rootId);
            expand.add("root", root);

            JsonObject parameters = getParameters();
            if (Objects.nonNull(parameters)) {
                expand.add("parameters", parameters);
            }

            JsonObjectBuilder graph = Json.createObjectBuilder();
            JsonObject relDescendingCondition = getRelDescendingCondition();
            if (Objects.nonNull(relDescendingCondition)) {
                graph.add("descending_condition_relation", relDescendingCondition);
            }

            JsonObject busDescendingCondition = getBusDescendingCondition();
            if (Objects.nonNull(busDescendingCondition)) {
                graph.add("descending_condition_object", busDescendingCondition);
            }
            expand.add("graph", graph);

            JsonObject filter = getFilter();
            if (Objects.nonNull(filter)) {
                expand.add("filter", filter);
            }

            // The default truncate processor is per root because its prefix path starts at that
            // root id.
            JsonArray aggregationProcessors = getAggregationProcessors(rootId);
            if (Objects.nonNull(aggregationProcessors)) {
                expand.add("aggregation_processors", aggregationProcessors);
            }
            expands.add(expand);
        }
        return expands;
    }

    private JsonObjectBuilder createOutputs() {
        final JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();

        // Select Object
        final JsonArrayBuilder busSelectsBuilder = Json.createArrayBuilder();
        for (String select : getBusSelects()) {
            busSelectsBuilder.add(select);
        }
        jsonBuilder.add("select_object", busSelectsBuilder);

        // Select Relation
        final JsonArrayBuilder relSelectsBuilder = Json.createArrayBuilder();
        for (String select : getRelSelects()) {
            relSelectsBuilder.add(select);
        }
        jsonBuilder.add("select_relation", relSelectsBuilder);

        // Hit's predefined computations
        final JsonObjectBuilder hitsBuilder = Json.createObjectBuilder();
        final JsonArrayBuilder predefinedComputationBuilder = Json.createArrayBuilder();
        for (String computation : getBusComputeSelects()) {
            predefinedComputationBuilder.add(computation);
        }
        hitsBuilder.add("predefined_computation", predefinedComputationBuilder);
        jsonBuilder.add("hits", hitsBuilder);

        return jsonBuilder;
    }

    private JsonObject getFilter() {
        if (Objects.nonNull(filter)) {
            return filter;
        }
        final var filterBuilder = Json.createObjectBuilder();
        filterBuilder.add("all", 1);
        return filterBuilder.build();
    }

    private JsonArray getAggregationProcessors(String rootId) {
        if (Objects.nonNull(aggregationProcessors)) {
            return aggregationProcessors;
        }

        // -1 means unlimited depth; 0 still builds a truncate with max distance 0, keeping only
        // the root.
        if (expandLevel < 0) {
            // Expand all levels. No aggregation processor needed
            return null;
        }

        final JsonArrayBuilder aggregationProcessorsBuilder = Json.createArrayBuilder();

        // Filter limiting the expand level -> Use a truncate aggregation processor
        final JsonObjectBuilder truncateAggregationProcessorBuilder = Json.createObjectBuilder();
        final JsonObjectBuilder truncateArgumentsBuilder = Json.createObjectBuilder();

        final JsonObjectBuilder prefixFilterBuilder = Json.createObjectBuilder();
        final JsonArrayBuilder pathBuilder = Json.createArrayBuilder();
        final JsonObjectBuilder pathNodeBuilder = Json.createObjectBuilder();

        final JsonArrayBuilder physicalIdPathBuilder = Json.createArrayBuilder();
        physicalIdPathBuilder.add(rootId);
        pathNodeBuilder.add("physical_id_path", physicalIdPathBuilder);
        pathBuilder.add(pathNodeBuilder);
        prefixFilterBuilder.add("prefix_path", pathBuilder);
        truncateArgumentsBuilder.add("prefix_filter", prefixFilterBuilder);

        // Example: level 2 keeps paths up to two steps away from the root.
        truncateArgumentsBuilder.add("max_distance_from_prefix", expandLevel);
        truncateAggregationProcessorBuilder.add("truncate", truncateArgumentsBuilder);
        aggregationProcessorsBuilder.add(truncateAggregationProcessorBuilder);

        return aggregationProcessorsBuilder.build();
    }

    private JsonObject getParameters() {
        if (Objects.nonNull(customParams)) {
            return customParams;
        }
        if (Objects.nonNull(maxResults) || Objects.nonNull(timeout)) {
            final JsonObjectBuilder parametersBuilder = Json.createObjectBuilder();
            if (Objects.nonNull(maxResults)) {
                parametersBuilder.add("limit_max_path", maxResults);
            }
            if (Objects.nonNull(timeout)) {
                parametersBuilder.add("limit_timeout_in_ms", timeout);
            }
            return parametersBuilder.build();
        }
        return null;
    }

    private JsonObject getRelDescendingCondition() {
        return getDescendingCondition(ReqEntityKind.REL, relTypes);
    }

    private JsonObject getBusDescendingCondition() {
        return getDescendingCondition(ReqEntityKind.BUS, busTypes);
    }

    private enum ReqEntityKind {
        BUS, REL;
    }


    private static JsonObject getDescendingCondition(ReqEntityKind kind, Set<String> entities) {
        Objects.requireNonNull(entities);
        Objects.requireNonNull(kind);
        if (entities.isEmpty()) {
            // No condition
            return null;
        }
        // BUS matches the "types/" taxonomy prefix, REL the "reltypes/" one.
        final String prefix = kind == ReqEntityKind.BUS ? "types" : "reltypes";

        final JsonObjectBuilder filterBuilder = Json.createObjectBuilder();
        final var joiner = new StringJoiner(" OR ");
        for (var entity : entities) {
            // Entity names are inserted unescaped into the UQL; for types {A,B} the result is
            // ((flattenedtaxonomies:"types/A") OR (flattenedtaxonomies:"types/B")).
            joiner.add(String.format("(flattenedtaxonomies:\"%s/%s\")", prefix, entity));
        }
        filterBuilder.add("uql", String.format("(%s)", joiner.toString()));
        return filterBuilder.build();
    }

    private static JsonObject toJsonObject(JsonValue value) {
        if (value.getValueType() != JsonValue.ValueType.OBJECT) {
            return null;
        }
        return (JsonObject) value;
    }

    private ReqIndexExpand(Context ctx) {
        this.ctx = ctx;
    }

    // Output selects, always including physicalid and type
    private Set<String> getBusSelects() {
        final Set<String> busSelects = new HashSet<>(this.busSelects);
        // These are always requested because node building reads the physical id and type, and a
        // missing one makes it throw.
        busSelects.add("physicalid"); // Mandatory
        busSelects.add("type"); // Mandatory
        return busSelects;
    }

    private Set<String> getRelSelects() {
        final Set<String> relSelects = new HashSet<>(this.relSelects);
        relSelects.add("physicalid"); // Mandatory
        relSelects.add("type"); // Mandatory
        return relSelects;
    }

    private Set<String> getBusComputeSelects() {
        return new HashSet<>(this.busComputeSelects);
    }

    private Set<String> relTypes = new HashSet<>();
    private Set<String> busTypes = new HashSet<>();

    private Set<String> busSelects = new HashSet<>();
    private Set<String> relSelects = new HashSet<>();
    private Set<String> busComputeSelects = new HashSet<>();

    // Expand level - Filter / Aggregation processors
    private JsonObject filter;
    private JsonArray aggregationProcessors;
    /**
     * Defaults to 0, so without withExpandLevel only the roots are returned.
     */
    private int expandLevel = 0;

    // Parameters attributes
    private Integer timeout;
    private Integer maxResults;

    // Both timeout and maxResults can be overridden
    private JsonObject customParams;
}
