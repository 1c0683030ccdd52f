/*
 * Runs a lifecycle expand against the database and turns the result into lifecycle expand nodes.
 * expand gathers the requested bus, computed and relationship keys and maps them to database
 * selectables through the static mapping tables. It then picks bus and relationship types from the
 * operation type, runs the ReqDbExpand builder from the root pids, and hands the resulting trees
 * to the base class's buildLfcExpandNodes. Each mapping ties a lifecycle key to the selectables it
 * needs and to a function that reads the key's value from an expanded node. The computed icon keys
 * use the context instead of selected data.
 */
package com.lanvebex.requirements.lifecycle.expand;

import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.ExpandResult;
import com.lanvebex.lifecycle.extensibility.IAttributeSelect;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.requirements.expand.ReqBusExpandNode;
import com.lanvebex.requirements.expand.ReqDbExpand;
import com.lanvebex.requirements.expand.ReqDbExpandException;
import com.lanvebex.requirements.expand.ReqExpandMappings;
import com.lanvebex.requirements.expand.ReqExpandNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public final class ReqLfcDbExpand extends ReqLfcExpand {
    
    private static XLogger _log = XLoggerFactory.getXLogger("REQLifeCycleWebServices");

    public static ReqLfcDbExpand create() {
        // Every instance shares the same static tables, and the static initializer fills them
        // before create can run.
        return new ReqLfcDbExpand(busExpandMappings, relExpandMappings, busComputeExpandMappings);
    }

    public ExpandResult expand(Context context,
                               final Collection<String> rootPids,
                               final ExpandOptions expandOptions,
                               final IAttributeSelect select) {
        
        if(rootPids != null)
        	_log.debug("ReqLfcDbExpand : expand : rootPids size = {}",rootPids.size()); 
        else
        	_log.debug("ReqLfcDbExpand : expand : rootPids is null"); 
           	
        
        // Copying into a set drops repeated root pids, so each root is expanded only once.
        final Set<String> setRootPids = new HashSet<String>(rootPids);
        final List<String> asBusSelect = select.selectBO();
        final List<String> asComputeBusSelect = select.computeSelectBO();
        final List<String> asRelSelect = select.selectRel();

        Map<String, List<IExpandNode>> result = null;
        try {
            // Bus and computed selectables are merged into one set because the database expand
            // takes a single bus select list.
            final Set<String> asBusSelectables = buildBusAllSelectables(asBusSelect, asComputeBusSelect);
            final Set<String> asRelSelectables = buildRelSelectables(asRelSelect);
            final List<String> asBusExpandTypes = getBusExpandTypes(context, expandOptions.operationType);
            final List<String> asRelExpandTypes = getRelExpandTypes(context, expandOptions.operationType);
            final Map<String, ReqBusExpandNode> expandNodes = ReqDbExpand.create(context)
                    .withBusTypes(asBusExpandTypes)
                    .withRelTypes(asRelExpandTypes)
                    .withBusSelects(asBusSelectables)
                    .withRelSelects(asRelSelectables)
                    .withExpandLevel(expandOptions.expandLevels)
                    .expand(setRootPids);

            // The result is keyed by root pid and holds one list of converted bus nodes per root.
            result = buildLfcExpandNodes(context,
                                         expandOptions.operationType,
                                         asBusSelect,
                                         asComputeBusSelect,
                                         asRelSelect,
                                         expandNodes,
                                         expandOptions.isRoot);
        }
        catch (ReqDbExpandException ex) {
            // A database expand failure comes back as an error result that carries the exception
            // message, and it is not rethrown.
            return new ExpandResult(ex.getMessage());
        }

        // Flatten result and return
        final List<IExpandNode> expNodes = result.values().stream().flatMap(List::stream).collect(Collectors.toList());
        // The lists are joined in the result map's HashMap order, so the order of nodes across
        // different roots is unspecified.
        return new ExpandResult(expNodes, expandOptions.expandLevels);
    }
    
    private ReqLfcDbExpand(ReqExpandMappings busExpandMappings,
                           ReqExpandMappings relExpandMappings,
                           ReqExpandMappings busComputeExpandMappings) {
        super(busExpandMappings, relExpandMappings, busComputeExpandMappings);
    }
    
    private Set<String> buildBusAllSelectables(Collection<String> asBusSelectables, Collection<String> asBusComputeSelectables) {
        final Set<String> result = new HashSet<>(buildBusSelectables(asBusSelectables));
        result.addAll(buildBusComputeSelectables(asBusComputeSelectables));
        return result;
    }

    /**
     * Builds a value reader that ignores the context and returns the node's string value for the
     * selectable, or empty when the node has none.
     */
    private static BiFunction<Context,ReqExpandNode,Optional<String>> createGetSelectFunction(String selectable) {
        return (ctx,node) -> getSelect(selectable, node);
    }

    private static Optional<String> getSelect(String selectable, ReqExpandNode node) {
        return node.getStringValue(selectable);
    }

    private static BiFunction<Context,ReqExpandNode,Optional<String>> createGetStatusFunction() {
        return (ctx,node) -> getStatus(node);
    }

    /**
     * Joins policy and current state as policy.current, so policy P in state S gives P.S. If
     * either value is missing the result is empty, and the status key is then left out of the node
     * data.
     */
    private static Optional<String> getStatus(ReqExpandNode node) {
        final Optional<String> current = node.getStringValue("current");
        if( ! current.isPresent())
            return Optional.empty();
        final Optional<String> policy = node.getStringValue("policy");
        if( ! policy.isPresent())
            return Optional.empty();
        return Optional.of(String.format("%s.%s",policy.get(),current.get()));
    }

    private static BiFunction<Context,ReqExpandNode,Optional<String>> createGetIconUrlFunction() {
        return (ctx,node) -> getIconUrl(ctx, node);
    }

    private static Optional<String> getIconUrl(Context ctx, ReqExpandNode node) {
        // Always returns a present Optional, so a requested icon key is always set, to an empty
        // string when no icon was found.
        return Optional.of(ReqLfcExpandHelpers.findIconUrl(ctx, node.getPhysicalId(), node.getType()));
    }

    private static ReqExpandMappings busExpandMappings = new ReqExpandMappings();
    private static ReqExpandMappings busComputeExpandMappings;
    private static ReqExpandMappings relExpandMappings;

    static {

        // The type mapping lists no selectables because buildBusSelectables always adds type. The
        // status mapping needs both current and policy because getStatus reads both.
        busExpandMappings.addMapping(ReqLfcExpandKeys.BUSKEY_TYPE, selectables(), createGetSelectFunction("type"))
                .addMapping(ReqLfcExpandKeys.BUSKEY_REVISION, selectables("revision"), createGetSelectFunction("revision"))
                .addMapping(ReqLfcExpandKeys.BUSKEY_STATUS, selectables("current", "policy"), createGetStatusFunction())
                .addMapping(ReqLfcExpandKeys.BUSKEY_LABEL, selectables("attribute[Title]"), createGetSelectFunction("attribute[Title]"))
                .addMapping(ReqLfcExpandKeys.BUSKEY_VERSIONID, selectables("versionid"), createGetSelectFunction("versionid"))
                .addMapping(ReqLfcExpandKeys.BUSKEY_NAME, selectables("name"), createGetSelectFunction("name"))
                ;

        busComputeExpandMappings = new ReqExpandMappings();
        // The three icon keys need no selectables, and all of them resolve to the same cached
        // per-type icon URL.
        busComputeExpandMappings.addMapping(ReqLfcExpandKeys.BUSKEY_THUMBNAIL, selectables(), createGetIconUrlFunction())
                                .addMapping(ReqLfcExpandKeys.BUSKEY_ICON, selectables(), createGetIconUrlFunction())
                                .addMapping(ReqLfcExpandKeys.BUSKEY_ICON_URL, selectables(), createGetIconUrlFunction())
                                ;
        relExpandMappings = new ReqExpandMappings();
        // As on the bus side, the relationship type is always selected, so only the tree order
        // attribute is listed here.
        relExpandMappings.addMapping(ReqLfcExpandKeys.RELKEY_TYPE, selectables(), createGetSelectFunction("type"))
                         .addMapping(ReqLfcExpandKeys.RELKEY_ORDER, selectables("attribute[TreeOrder]"), createGetSelectFunction("attribute[TreeOrder]"))
                         ;
    }
}
