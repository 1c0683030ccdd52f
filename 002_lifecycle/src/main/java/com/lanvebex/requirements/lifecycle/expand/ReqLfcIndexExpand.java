/*
 * Runs an index-backed expand from a set of root ids and turns the result into lifecycle expand
 * nodes. expand turns the caller's attribute selects into selectables using three static mapping
 * tables. It then configures a ReqIndexExpand builder with the object and relationship types for
 * the operation, runs it, and hands the returned map to buildLfcExpandNodes. The per-key node
 * lists from that step are flattened into one result. Every instance shares the same mapping
 * tables, since create always passes the same three.
 */
package com.lanvebex.requirements.lifecycle.expand;

import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.ExpandResult;
import com.lanvebex.lifecycle.extensibility.IAttributeSelect;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.requirements.expand.ReqBusExpandNode;
import com.lanvebex.requirements.expand.ReqExpandMappings;
import com.lanvebex.requirements.expand.ReqExpandNode;
import com.lanvebex.requirements.expand.ReqIndexExpand;
import com.lanvebex.requirements.expand.ReqIndexExpandException;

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

final class ReqLfcIndexExpand extends ReqLfcExpand {
	private static XLogger _log = XLoggerFactory.getXLogger(ReqLfcIndexExpand.class);

	/**
	 * The only way to get an instance, because the constructor is private; each call builds a new
	 * object over the same shared mapping tables.
	 */
	public static ReqLfcIndexExpand create() {
		return new ReqLfcIndexExpand(ReqLfcIndexExpand.busExpandMappings, ReqLfcIndexExpand.relExpandMappings,
				ReqLfcIndexExpand.busComputeExpandMappings);
	}

	@SuppressWarnings("nls")
	public ExpandResult expand(final Context context, final Collection<String> rootPids, final ExpandOptions expandOptions,
			final IAttributeSelect attributeSelect) {
		if (rootPids != null) {
			_log.debug("ReqLfcIndexExpand : expand : rootPids size = {}", rootPids.size());
		} else {
			_log.debug("ReqLfcIndexExpand : expand : rootPids is null");
		}

		// Copying into a set drops duplicate root ids, so each root is passed to the index expand
		// only once.
		Set<String> pids = new HashSet<>(rootPids);
		List<String> busSelects = attributeSelect.selectBO();
		List<String> relSelects = attributeSelect.selectRel();
		List<String> busComputeSelects = attributeSelect.computeSelectBO();

		Map<String, ReqBusExpandNode> expandMap = null;

		try {
			Set<String> busSelectables = buildBusSelectables(busSelects);
			Set<String> busComputeSelectables = buildBusComputeSelectables(busComputeSelects);
			Set<String> relSelectables = buildRelSelectables(relSelects);
			List<String> relExpandTypes = getRelExpandTypes(context, expandOptions.operationType);
			List<String> busExpandTypes = getBusExpandTypes(context, expandOptions.operationType);
			ReqIndexExpand expand = ReqIndexExpand
					.create(context)
					.withBusTypes(busExpandTypes)
					.withRelTypes(relExpandTypes)
					.withBusSelects(busSelectables)
					.withBusComputeSelects(busComputeSelectables)
					.withRelSelects(relSelectables);
			// Filter processors take precedence over a plain level-limited expand
			if (!expandOptions.filterV2.isEmpty()) {
				expand = expand.withFilterAndAggregationProcessors(expandOptions.filterV2);
			} else {
				// Only reached when no filter processors are given; expandLevels still goes into
				// the returned result below, even when filters drove the expand.
				expand = expand.withExpandLevel(expandOptions.expandLevels);
			}

			expandMap = expand.expand(pids);

		} catch (ReqIndexExpandException e) {
			// An index failure becomes a result that carries only the message, and node building
			// below is skipped.
			return new ExpandResult(e.getMessage());
		}

		// The raw select lists, not the selectable sets built above, are passed here together with
		// the index map and the root flag.
		Map<String, List<IExpandNode>> nodes = buildLfcExpandNodes(context, expandOptions.operationType, busSelects, busComputeSelects, relSelects, expandMap, expandOptions.isRoot);

		// Each map value is a list of nodes, and flattening gives one list whose order follows the
		// map's iteration over its values.
		List<IExpandNode> lfcNodes = nodes
				.values()
				.stream()
				.flatMap(l -> l.stream())
				.collect(Collectors.toList());

		return new ExpandResult(lfcNodes, expandOptions.expandLevels);
	}

	private ReqLfcIndexExpand(ReqExpandMappings busExpandMappings, ReqExpandMappings relExpandMappings, ReqExpandMappings busComputeExpandMappings) {
		super(busExpandMappings, relExpandMappings, busComputeExpandMappings);
	}

	/**
	 * The context argument is ignored: the returned function only asks the node for the string
	 * value under the given name and returns that Optional unchanged.
	 */
	private static BiFunction<Context, ReqExpandNode, Optional<String>> createGetSelectFunction(String selectable) {

		return (ctx, node) -> node.getStringValue(selectable);
	}


	/**
	 * Each object attribute requests a selectable of the same name and reads that same name back;
	 * for example, ds6w:label both requests and reads ds6w:label.
	 */
	@SuppressWarnings("nls")
	private static ReqExpandMappings busExpandMappings = new ReqExpandMappings()
			.addMapping(
					"ds6w:type", selectables("ds6w:type"), createGetSelectFunction("ds6w:type"))
			.addMapping(
					"ds6wg:revision", selectables("ds6wg:revision"), createGetSelectFunction("ds6wg:revision"))
			.addMapping(
					"ds6w:status", selectables("ds6w:status"), createGetSelectFunction("ds6w:status"))
			.addMapping(
					"ds6w:label", selectables("ds6w:label"), createGetSelectFunction("ds6w:label"))
			.addMapping(
					"versionid", selectables("versionid"), createGetSelectFunction("versionid"))
			.addMapping(
					"name", selectables("name"), createGetSelectFunction("name"));

	/**
	 * All three computed attributes request the same "icons" selectable and read it back, so they
	 * always hold the same string.
	 */
	private static ReqExpandMappings busComputeExpandMappings = new ReqExpandMappings()
			.addMapping("thumbnail_2d", selectables("icons"), createGetSelectFunction("icons"))
			.addMapping("icon", selectables("icons"), createGetSelectFunction("icons"))
			.addMapping("type_icon_url", selectables("icons"), createGetSelectFunction("icons"));

	/**
	 * Relationship attributes; the tree-order attribute is requested as spec.TreeOrder under the
	 * key ro.plminstance.V_treeorder, which is the key that ReqLfcRelExpandNode parses as its
	 * expand order.
	 */
	private static ReqExpandMappings relExpandMappings = new ReqExpandMappings()
			.addMapping(
					"ds6w:type", selectables("ds6w:type"), createGetSelectFunction("type"))
			.addMapping(
					"ro.plminstance.V_treeorder", selectables("spec.TreeOrder"), createGetSelectFunction("spec.TreeOrder"));

}
