/*
 * Holds the logic shared by lifecycle expands: which bus and relationship types to expand for an
 * operation, which selectables to request, and how to turn an expanded database tree into
 * lifecycle nodes. A subclass passes three mapping tables to the constructor. It uses them through
 * the build*Selectables methods before running its expand and through buildLfcExpandNodes
 * afterwards. Conversion walks each root tree with a visitor. It creates a lifecycle node for each
 * bus and relationship node on the way down and links parents to children on the way up. Node data
 * holds only requested keys that have a mapping and a present value.
 */
package com.lanvebex.requirements.lifecycle.expand;

import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.requirements.ReqSchemaUtil;
import com.lanvebex.requirements.expand.ReqBusExpandNode;
import com.lanvebex.requirements.expand.ReqExpandMappings;
import com.lanvebex.requirements.expand.ReqExpandNode;
import com.lanvebex.requirements.expand.ReqRelExpandNode;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

abstract class ReqLfcExpand {
    
    private static XLogger _log = XLoggerFactory.getXLogger("REQLifeCycleWebServices");

    /**
     * Duplicate expands five requirement types, and Compare adds the parameter type for six. Any
     * other operation gets an empty list.
     */
    protected static List<String> getBusExpandTypes(final Context context, OperationType operationType) {
        if(operationType ==OperationType.Duplicate) {
        	_log.info("ReqLfcExpand - getBusExpandTypes - opType: Duplicate");
            return Arrays.asList(ReqSchemaUtil.getRequirementGroupType(context),
                                 ReqSchemaUtil.getRequirementSpecificationType(context),
                                 ReqSchemaUtil.getRequirementType(context),
                                 ReqSchemaUtil.getChapterType(context),
                                 ReqSchemaUtil.getCommentType(context));
        }
        else if (operationType ==OperationType.Compare) {
        	_log.info("ReqLfcExpand - getBusExpandTypes - opType: Compare");
            return Arrays.asList(ReqSchemaUtil.getParameterType(context),
                                 ReqSchemaUtil.getRequirementGroupType(context),
                                 ReqSchemaUtil.getRequirementSpecificationType(context),
                                 ReqSchemaUtil.getRequirementType(context),
                                 ReqSchemaUtil.getChapterType(context),
                                 ReqSchemaUtil.getCommentType(context));
        }
        return new ArrayList<>();
    }

    /**
     * Relationship types mirror the bus side: four for Duplicate, those four plus parameter
     * aggregation for Compare, and an empty list otherwise.
     */
    protected static List<String> getRelExpandTypes(final Context context, OperationType operationType) {
        if(operationType == OperationType.Duplicate) {
            return Arrays.asList(ReqSchemaUtil.getSubRequirementGroupRelationship(context),
                                 ReqSchemaUtil.getRequirementGroupContentRelationship(context),
                                 ReqSchemaUtil.getSpecStructureRelationship(context),
                                 ReqSchemaUtil.getSubRequirementRelationship(context));
        }
        else if(operationType == OperationType.Compare) {
            return Arrays.asList(ReqSchemaUtil.getParameterAggregationRelationship(context),
                                 ReqSchemaUtil.getSubRequirementGroupRelationship(context),
                                 ReqSchemaUtil.getRequirementGroupContentRelationship(context),
                                 ReqSchemaUtil.getSpecStructureRelationship(context),
                                 ReqSchemaUtil.getSubRequirementRelationship(context));
        }
        return new ArrayList<>();
    }

    protected Set<String> buildRelSelectables(Collection<String> asSelectables) {
        // Type and physical id are added whatever was asked for, because node creation reads the
        // physical id and type of every node.
        List<String> requiredSelectables = Arrays.asList("type", "physicalid");
        return getExpandKeysSelectables(this.relExpandMappings, requiredSelectables, asSelectables );
    }

    protected Set<String> buildBusSelectables(Collection<String> asKeys) {
        final List<String> requiredSelectables = Arrays.asList("type", "physicalid");
        return getExpandKeysSelectables(this.busExpandMappings, requiredSelectables, asKeys );
    }

    protected Set<String> buildBusComputeSelectables(Collection<String> asKeys) {
        // Computed keys add no fixed selectables, so only their own mappings decide what gets
        // selected.
        final List<String> requiredSelectables = new ArrayList<>();
        return getExpandKeysSelectables(this.busComputeExpandMappings, requiredSelectables, asKeys );
    }

   
    /**
     * Returns one list per root pid. When isRoot is set, the top node of every root tree is marked
     * as root.
     */
    protected Map<String, List<IExpandNode>> buildLfcExpandNodes (Context context,
                                                                  OperationType opType,
                                                                  Collection<String> asExpandBusKeys,
                                                                  Collection<String> asExpandBusComputeKeys,
                                                                  Collection<String> asExpandRelKeys,
                                                                  Map<String,ReqBusExpandNode> rootExpandNodes,
                                                                  boolean isRoot)
    {
        final Map<String, List<IExpandNode>> expandNodes = new HashMap<>();
        rootExpandNodes.forEach((pid, busExpandNode) ->
        {
            expandNodes.put(pid, buildLfcExpandNodes(context,
                                                     opType,
                                                     asExpandBusKeys,
                                                     asExpandBusComputeKeys,
                                                     asExpandRelKeys,
                                                     busExpandNode,
                                                     isRoot));
        } );

        return expandNodes;
    }

    private List<IExpandNode> buildLfcExpandNodes(final Context context,
                                                  final OperationType opType,
                                                  final Collection<String> asExpandBusKeys,
                                                  final Collection<String> asExpandBusComputeKeys,
                                                  final Collection<String> asExpandRelKeys,
                                                  final ReqBusExpandNode busExpandRoot,
                                                  final boolean isRoot)
    {
        // These maps link each database node to its lifecycle copy, so the POST callbacks can find
        // the nodes that the PRE callbacks created.
        final Map<ReqBusExpandNode,ReqLfcBusExpandNode> mapBusExpandNodes = new HashMap<>();
        final HashMap<ReqRelExpandNode,ReqLfcRelExpandNode> mapRelExpandNodes = new HashMap<>();

        busExpandRoot.visit(new ReqBusExpandNode.ReqExpandTreeVisitor() {

            @Override
            public boolean acceptPRE(ReqBusExpandNode node) {
                // The new node has no children yet; they are linked in acceptPOST.
                final ReqLfcBusExpandNode newNode = createLfcBusExpandNode(context, opType, asExpandBusKeys, asExpandBusComputeKeys, node);
                mapBusExpandNodes.put(node, newNode);
                return true;
            }

            @Override
            public boolean acceptPRE(ReqRelExpandNode node) {
                final ReqLfcRelExpandNode newNode = createLfcRelExpandNode(context, opType, asExpandRelKeys, node);
                mapRelExpandNodes.put(node, newNode);
                return true;
            }

            @Override
            public boolean acceptPOST(ReqBusExpandNode node) {
                // Relies on every child relationship node having been converted already. A missing
                // entry gives null, and addChild would then throw NullPointerException.
                final ReqLfcBusExpandNode newNode = mapBusExpandNodes.get(node);
                node.getChildRelNodes().stream()
                                       .forEach(relNode -> newNode.addChild(mapRelExpandNodes.get(relNode)) );
                // Assigns expand orders 1.0, 2.0 and so on now that all the children are in place.
                newNode.resetChildrenExpandOrders();
                return true;
            }

            @Override
            public boolean acceptPOST(ReqRelExpandNode node) {
                final ReqLfcRelExpandNode newNode = mapRelExpandNodes.get(node);
                // The child bus node was converted in its own PRE callback, so this lookup links
                // the relationship to that lifecycle copy.
                newNode.setChild(mapBusExpandNodes.get(node.getChildBusNode()));
                return true;
            }
        } );

        // Set the root node.
        if (isRoot)
            mapBusExpandNodes.get(busExpandRoot).setRoot();

        // Only bus nodes are returned, and relationship nodes are reached through their parents'
        // children. The order follows the HashMap and is unspecified.
        return new ArrayList<IExpandNode>(mapBusExpandNodes.values());
    }

    private ReqLfcRelExpandNode createLfcRelExpandNode(final Context context,
                                                       final OperationType opType,
                                                       final Collection<String> relKeys,
                                                       final ReqExpandNode expandNode)
    {
        // Relationship nodes take their data from the relationship mappings only and get no
        // computed keys.
        return ReqLfcRelExpandNode.create(opType,
                                          expandNode.getPhysicalId(),
                                          expandNode.getType(),
                                          computeLfcExpandData(relExpandMappings, relKeys, context, expandNode));
    }

    private ReqLfcBusExpandNode createLfcBusExpandNode(final Context context,
            final OperationType opType,
            final Collection<String> busKeys,
            final Collection<String> busComputeKeys,
            final ReqExpandNode expandNode)
    {
        // Create new node
        final String pid = expandNode.getPhysicalId();
        final String busType = expandNode.getType();

        // Build its expand data.
        final Map<String,String> expandKVs = new HashMap<>();
        // The plain values go in first and the computed values second, so a key found in both
        // tables keeps the computed value.
        expandKVs.putAll(computeLfcExpandData(busExpandMappings, busKeys, context, expandNode));
        expandKVs.putAll(computeLfcExpandData(busComputeExpandMappings, busComputeKeys, context, expandNode));
        return ReqLfcBusExpandNode.create(opType, pid, busType, expandKVs);
    }

    private static Set<String> getExpandKeysSelectables(ReqExpandMappings mappings,
                                                  Collection<String> requiredSelectables,
                                                  Collection<String>  requiredVirtualAttrs  )
    {
        // The required selectables are added to the set the mappings return, so the result holds
        // both.
        final Set<String> selectables = mappings.getSelectables(requiredVirtualAttrs);
        selectables.addAll(requiredSelectables);
        return selectables;
    }

    private static Map<String,String> computeLfcExpandData(final ReqExpandMappings mappings,
                                                           final Collection<String> lfcExpandKeys,
                                                           final Context context,
                                                           final ReqExpandNode expandNode)
    {
        // Keys without a mapping are skipped, and keys whose function gives an empty value are
        // left out, so the map can be smaller than the key list. Keys must be distinct, because
        // Collectors.toMap throws IllegalStateException on a repeated key.
        return lfcExpandKeys.stream().filter(key -> mappings.containsMapping(key))
                              .map(key -> new AbstractMap.SimpleImmutableEntry<String,Optional<String>>(key, mappings.getComputeFunction(key).apply(context, expandNode)))
                              .filter(kv -> kv.getValue().isPresent())
                              .collect(Collectors.toMap(kv -> kv.getKey(),kv -> kv.getValue().get()));
    }

    /**
     * The subclass supplies these tables. Both the selectable builders and node creation read
     * them, so a key selected through one table is valued through the same table.
     */
    final private ReqExpandMappings busExpandMappings;
    final private ReqExpandMappings relExpandMappings;
    final private ReqExpandMappings busComputeExpandMappings;

    protected ReqLfcExpand(ReqExpandMappings busExpandMappings,
                        ReqExpandMappings relExpandMappings,
                        ReqExpandMappings busComputeExpandMappings)
    {
        this.busExpandMappings = busExpandMappings;
        this.relExpandMappings = relExpandMappings;
        this.busComputeExpandMappings = busComputeExpandMappings;
    }

    /**
     * Wraps the arguments in a fixed-size list, which is empty when no arguments are given.
     */
    static List<String> selectables(String... keyAttrs) {
        return Arrays.asList(keyAttrs);
    }
}
