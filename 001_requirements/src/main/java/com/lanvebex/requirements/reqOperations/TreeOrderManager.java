/*
 * Reorders the direct children of a parent object by rewriting the TreeOrder attribute on the
 * relationships that connect them. A factory opens the parent, withTargetLocation picks where the
 * moved relationships go (after a reference sibling, first or last), and process removes duplicate
 * ids, checks that they belong to the parent and tries to fit new values between the neighbouring
 * siblings' values. If that placement throws ReqTreeOrderException, a reset strategy rewrites
 * every sibling's value over a fresh range starting at zero. All helpers share a lazily loaded map
 * from relationship id to TreeOrder, whose iteration order is used as the sibling order and is
 * merged with the new values after each process call.
 */
package com.lanvebex.requirements.reqOperations;

import com.lanvebex.requirements.reqOperations.interfaces.ReqTreeOrderException;
import com.lanvebex.requirements.reqOperations.interfaces.TreeLocations.AfterChild;
import com.lanvebex.requirements.reqOperations.interfaces.TreeLocations.FirstChild;
import com.lanvebex.requirements.reqOperations.interfaces.TreeLocations.LastChild;
import com.lanvebex.requirements.reqOperations.interfaces.TreeLocations.TreeLocation;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Manage treeOrder values on first level depth of a given parent
 */
public final class TreeOrderManager {

	// region static method
	// {{{ factories
	/**
	 * Instantiate a {@link TreeOrderManager}
	 * 
	 * @param ctx    authenticated and valuated context
	 * @param parent parent domain object to reorder children
	 * @return a TreeOrderManager instance
	 * @throws MatrixException if MQL connectivity error occurs
	 */
	public static TreeOrderManager create(Context ctx, DomainObject parent) throws MatrixException {
		Objects.requireNonNull(ctx);
		Objects.requireNonNull(parent);

		// The private constructor opens the parent, so each manager opens it once, here.
		return new TreeOrderManager(ctx, parent);
	}

	public static TreeOrderManager create(Context ctx, String objectId) throws MatrixException {
		Objects.requireNonNull(ctx);
		Objects.requireNonNull(objectId);

		// Builds the DomainObject from the id and delegates, so the opening step is shared with
		// the other factory.
		return create(ctx, DomainObject.newInstance(ctx, objectId));
	}
	// }}}

	// endregion

	// region setter methods
	// {{{ builder patterns
	public TreeOrderManager withTargetLocation(TreeLocation targetLocation) {
		Objects.requireNonNull(targetLocation);

		// The location stays set across calls, so one manager can run several process calls toward
		// the same target.
		this.targetLocation = targetLocation;

		return this;
	}
	// }}}

	// endregion

	/**
	 * Process the re-order request.
	 * 
	 * @param ids the list of child relationship ids
	 * @return a {@link ReorderResult}
	 * @throws ReqTreeOrderException when unable to relocate given treeOrders
	 * @throws MatrixException       if MQL connectivity error occurs
	 */
	public ReorderResult process(List<String> ids) throws ReqTreeOrderException, MatrixException {
		Objects.requireNonNull(ids);

		// Returns before the target check, so an empty request needs no target and reads nothing
		// from the database.
		if (ids.isEmpty()) {
			return ReorderResult.createEmptyResult();
		}

		if (Objects.isNull(targetLocation)) {
			throw new IllegalStateException("reorder target not set");
		}

		ReorderResult result = null;

		// LinkedHashSet keeps the first occurrence of each id in request order, e.g. [a, b, a]
		// becomes [a, b].
		List<String> distinct = new ArrayList<>(new LinkedHashSet<>(ids));// to remove potential duplicated ids

		// Loads the cache on first use; every requested id must be a relationship of this parent.
		if (!findRelIds(distinct)) {
			throw new IllegalArgumentException("rels to reorder do not belong to the target");
		}

		// Snapshot of the sibling order taken before any write, so a reset rebuilds from the order
		// as it was before the failed placement.
		List<String> before = getByTreeOrderRelIds();

		// Only ReqTreeOrderException switches to the reset; other exceptions propagate with no
		// reset.
		if (targetLocation instanceof AfterChild) {
			try {
				result = reorderAfter(distinct);
			} catch (ReqTreeOrderException ex) {
				result = resetAfter(before, distinct);
			}
		} else if (targetLocation instanceof FirstChild) {
			try {
				result = reorderFirst(distinct);
			} catch (ReqTreeOrderException ex) {
				result = resetFirst(before, distinct);
			}
		} else if (targetLocation instanceof LastChild) {
			try {
				result = reorderLast(distinct);
			} catch (ReqTreeOrderException ex) {
				result = resetLast(before, distinct);
			}
		} else {
			throw new IllegalStateException("unknown TreeLocation kind");
		}

		// Merges the written values into the cache so later calls on this manager see the new
		// order.
		updateRelIdToTreeOrder(result.relIdToTreeOrder);

		return result;
	}

	public LinkedHashMap<String, Double> getRelIdToTreeOrders() throws MatrixException {
		if (Objects.isNull(relIdToTreeOrder)) {
			relIdToTreeOrder = computeRelIdToTreeOrder(ctx, parent);
		}

		// Returns a copy, so callers cannot change the cache.
		return new LinkedHashMap<>(relIdToTreeOrder);
	}

	/** strategy on requested children location AFTER reference */
	private ReorderResult reorderAfter(List<String> ids) throws ReqTreeOrderException, MatrixException {
		// A null reference gives index -1 below, so the lower bound becomes 0 and the upper bound
		// the first unmoved sibling, which places the ids first.
		String reference = ((AfterChild) targetLocation).relId;

		if (Objects.nonNull(reference)) {
			if (!findRelIds(Arrays.asList(reference))) {
				throw new IllegalArgumentException("target rel does not belong to the target");
			}
		}

		List<String> byTreeOrderIds = getByTreeOrderRelIds();

		Set<String> set = new HashSet<>(ids);

		final int referenceIndex = byTreeOrderIds.indexOf(reference);//use sorted -> if not in list then referenceIndex=-1

		// Example: siblings a=10000, b=20000, c=30000, moving c after a gives a lower bound of
		// 10000 (a) and an upper bound of 20000 (b), moved ids being skipped in both scans.
		double treeOrderBefore = findTreeOrderBefore(referenceIndex, set);
		double treeOrderAfter = findTreeOrderAfter(referenceIndex + 1, set);

		// getTreeOrderToRelIds builds a new map, so removeAll does not touch the cache; two
		// unmoved siblings sharing the lower value leave no single slot, and the exception sends
		// process to the reset.
		Set<String> closeRels = getTreeOrderToRelIds().get(treeOrderBefore);

		if (Objects.isNull(closeRels)) {
			closeRels = new HashSet<>();
		} else {
			closeRels.removeAll(ids);
		}

		if (closeRels.size() > 1) {
			throw new ReqTreeOrderException("duplicated treeorders");
		}

		return assignTreeOrders(ids, treeOrderBefore, treeOrderAfter);
	}

	/** strategy on requested children location FIRST */
	private ReorderResult reorderFirst(List<String> ids) throws ReqTreeOrderException, MatrixException {
		Set<String> set = new HashSet<>(ids);

		final double treeOrderBefore = 0;
		double treeOrderAfter = findTreeOrderAfter(0, set);

		// The first unmoved sibling already sits at 0, so there is no room below it.
		if (treeOrderAfter == 0) {
			throw new ReqTreeOrderException("0-valuated treeOrder");
		}

		return assignTreeOrders(ids, treeOrderBefore, treeOrderAfter);
	}

	/** strategy on requested children location LAST */
	private ReorderResult reorderLast(List<String> ids) throws ReqTreeOrderException, MatrixException {
		// ids is non-empty and every id is a child, so the list has at least one entry and
		// endIndex is not negative.
		final int endIndex = getByTreeOrderRelIds().size() - 1;

		Set<String> set = new HashSet<>(ids);

		double treeOrderBefore = findTreeOrderBefore(endIndex, set);
		// Example: last unmoved value 30000 with 2 moved ids gives an upper bound of 30000 + 10000
		// * 3 = 60000.
		double treeOrderAfter = treeOrderBefore + DEFAULT_TREEORDER_GAP * (ids.size() + 1);

		return assignTreeOrders(ids, treeOrderBefore, treeOrderAfter);
	}

	private ReorderResult assignTreeOrders(List<String> ids, double treeOrderBefore, double treeOrderAfter)
			throws ReqTreeOrderException, MatrixException {
		// An empty Optional becomes ReqTreeOrderException, which makes process fall back to the
		// reset.
		TreeOrderGenerator generator = TreeOrderGenerator.create(ids.size(), treeOrderBefore, treeOrderAfter, 10)
				.orElseThrow(() -> new ReqTreeOrderException("unable to compute a set of treeorders"));
		String impactedId = null;

		LinkedHashMap<String, Double> reordered = new LinkedHashMap<>();

		// Values are taken from the generator in the requested id order and written at once, one
		// relationship at a time.
		for (String id : ids) {
			DomainRelationship rel = DomainRelationship.newInstance(ctx, id);
			rel.open(ctx);

			double treeOrder = generator.next();
			TreeOrderHelpers.setTreeOrder(ctx, rel, treeOrder);
			reordered.put(id, treeOrder);
		}

		// When the generator reports the upper bound as used, the sibling that holds that value
		// gets the next generated value too.
		if (generator.isUpperBoundImpacted()) {
			Set<String> impactedIds = getTreeOrderToRelIds().get(treeOrderAfter);
			if (impactedIds.size() > 1) {
				throw new ReqTreeOrderException("duplicated treeorders");
			}
			impactedId = new ArrayList<>(impactedIds).get(0);

			DomainRelationship rel = DomainRelationship.newInstance(ctx, impactedId);
			rel.open(ctx);

			double treeOrder = generator.next();
			// The shifted sibling must stay below the sibling after it; otherwise the reset runs.
			if (findTreeOrderAfter(getByTreeOrderRelIds().indexOf(impactedId) + 1, new HashSet<>(ids)) <= treeOrder) {
				throw new ReqTreeOrderException("impacted sibling would pass its next sibling");
			}
			TreeOrderHelpers.setTreeOrder(ctx, rel, treeOrder);
			reordered.put(impactedId, treeOrder);
		}

		// The result records the shifted sibling when there is one, so callers can tell that a
		// relationship outside the request changed.
		return Objects.nonNull(impactedId) ? ReorderResult.createWithImpactedSibling(reordered, impactedId)
				: ReorderResult.create(reordered);
	}

	/** strategy on maximum reorder latitude */
	private ReorderResult resetAfter(List<String> available, List<String> targets) throws ReqTreeOrderException, MatrixException {
		// Keeps the unmoved siblings in their current order and inserts the targets right after
		// the reference, e.g. available [a, b, c, d], targets [d, b], reference a gives [a, d, b,
		// c].
		List<String> reordering = new ArrayList<>();
		Set<String> set = new HashSet<>(targets);

		String refId = ((AfterChild) targetLocation).relId;
		for (String rId : available) {
			// refId is dereferenced here without a null check, so this reset assumes a non-null
			// reference. A reference among the targets is placed with them, in their order.
			if (refId.equals(rId)) {
				if (!set.contains(refId)) {
					reordering.add(refId);
				}
				reordering.addAll(targets);

				continue;
			}

			if (set.contains(rId)) {// skip as re-added after the reference
				continue;
			}

			reordering.add(rId);
		}

		return resetTreeOrders(reordering);
	}

	/** strategy on maximum reorder latitude */
	private ReorderResult resetFirst(List<String> available, List<String> targets) throws ReqTreeOrderException, MatrixException {
		// Targets first, in requested order, then the other siblings in their current order.
		List<String> reordering = new ArrayList<>();

		Set<String> set = new HashSet<>(targets);
		reordering.addAll(targets);

		for (String rId : available) {
			if (set.contains(rId)) {// skip as replace in lower bound
				continue;
			}

			reordering.add(rId);
		}

		return resetTreeOrders(reordering);
	}

	/** strategy on maximum reorder latitude */
	private ReorderResult resetLast(List<String> available, List<String> targets) throws ReqTreeOrderException, MatrixException {
		// Other siblings in their current order, then the targets in requested order.
		List<String> reordering = new ArrayList<>();

		Set<String> set = new HashSet<>(targets);
		for (String rId : available) {
			if (set.contains(rId)) {// skip as will be replaced in upper bound
				continue;
			}

			reordering.add(rId);
		}

		reordering.addAll(targets);

		return resetTreeOrders(reordering);
	}

	private ReorderResult resetTreeOrders(List<String> ids) throws ReqTreeOrderException, MatrixException {
		// The range runs from 0 to the gap times (count + 1), e.g. 3 siblings span 0 to 40000, so
		// every sibling gets a new value.
		TreeOrderGenerator generator = TreeOrderGenerator
				.create(ids.size(), 0, DEFAULT_TREEORDER_GAP * (ids.size() + 1), 10)
				.orElseThrow(() -> new ReqTreeOrderException("unable to compute a set of treeorders"));

		LinkedHashMap<String, Double> reordered = new LinkedHashMap<>();

		for (String id : ids) {
			DomainRelationship rel = DomainRelationship.newInstance(ctx, id);
			rel.open(ctx);

			double treeOrder = generator.next();

			TreeOrderHelpers.setTreeOrder(ctx, rel, treeOrder);

			reordered.put(id, treeOrder);
		}

		return ReorderResult.createWithAllSiblingsReset(reordered);
	}

	/** @return the immediate previous position treeOrder */
	private double findTreeOrderBefore(int from, Set<String> set) throws MatrixException {
		Double value = null;
		List<String> ids = getByTreeOrderRelIds();

		// Scans backward from from, skipping moved ids; from = -1 skips the loop and the result is
		// 0.
		for (int i = from; i >= 0; i--) {
			String id = ids.get(i);
			if (set.contains(id)) {
				continue;
			}
			value = getRelTreeOrder(id);
			break;
		}

		if (Objects.isNull(value)) {
			value = Double.valueOf(0);
		}

		return value.doubleValue();
	}

	/** @return the immediate next position treeOrder */
	private double findTreeOrderAfter(int from, Set<String> set) throws MatrixException {
		Double value = null;
		List<String> ids = getByTreeOrderRelIds();
		int size = ids.size();

		for (int i = from; i < size; i++) {
			String id = ids.get(i);
			if (set.contains(id)) {
				continue;
			}
			value = getRelTreeOrder(id);
			break;
		}

		if (Objects.isNull(value)) {
			// With no unmoved sibling after from, the bound is set past the highest unmoved value,
			// e.g. max 30000 with 2 moved ids gives 60000.
			value = Double.valueOf(findMaxTreeOrder(set) + DEFAULT_TREEORDER_GAP * (set.size() + 1));
		}

		return value.doubleValue();
	}

	private double findMaxTreeOrder(Set<String> excludingRelIds) throws MatrixException {
		if (Objects.isNull(relIdToTreeOrder)) {
			relIdToTreeOrder = computeRelIdToTreeOrder(ctx, parent);
		}
		// Works on a copy, so the exclusion leaves the cache intact; with every sibling excluded
		// the maximum is 0.
		Map<String, Double> remaining = new HashMap<>(relIdToTreeOrder);
		remaining.keySet().removeAll(excludingRelIds);

		if (remaining.isEmpty()) {
			return 0;
		}

		return Collections.max(remaining.values());
	}

	private boolean findRelIds(List<String> ids) throws MatrixException {
		if (Objects.isNull(relIdToTreeOrder)) {
			relIdToTreeOrder = computeRelIdToTreeOrder(ctx, parent);
		}

		return relIdToTreeOrder.keySet().containsAll(ids);
	}

	private static Set<String> extractKey(List<Entry<String, Double>> entrySet) {
		return entrySet.stream().map(Entry::getKey).collect(Collectors.toSet());
	}

	private Map<Double, Set<String>> getTreeOrderToRelIds() throws MatrixException {
		if (Objects.isNull(relIdToTreeOrder)) {
			relIdToTreeOrder = computeRelIdToTreeOrder(ctx, parent);
		}
		// Groups relationship ids by equal TreeOrder value; a set with more than one id marks a
		// shared value.
		return relIdToTreeOrder.entrySet().stream().collect(Collectors.groupingBy(Entry::getValue)).entrySet().stream()
				.collect(Collectors.toMap(Entry::getKey, e -> extractKey(e.getValue())));
	}

	private List<String> getByTreeOrderRelIds() throws MatrixException {
		if (Objects.isNull(relIdToTreeOrder)) {
			relIdToTreeOrder = computeRelIdToTreeOrder(ctx, parent);
		}

		// List position is the sibling order that every index scan in this class relies on.
		return new ArrayList<>(relIdToTreeOrder.keySet());
	}

	private Double getRelTreeOrder(String relId) throws MatrixException {
		if (Objects.isNull(relIdToTreeOrder)) {
			relIdToTreeOrder = computeRelIdToTreeOrder(ctx, parent);
		}

		return relIdToTreeOrder.get(relId);
	}

	private static LinkedHashMap<String, Double> computeRelIdToTreeOrder(Context ctx, DomainObject parent)
			throws MatrixException {
		// Each expanded row supplies the connection physicalid as key and the TreeOrder attribute
		// as value.
		List<Map<String, Object>> relationships = ReqStructureExpander
				.create(ctx, parent, ReqStructureExpander.ExpandKind.STRUCTURE).withReqStructuralTypePattern().run();

		LinkedHashMap<String, Double> result = new LinkedHashMap<>();
		for (Map<String, Object> relationship : relationships) {
			String key = getStringAtKey(relationship, "physicalid[connection]");
			Double value = getDoubleAtKey(relationship, "attribute[TreeOrder]");

			// A row without TreeOrder yields null, and unboxing it throws NullPointerException; a
			// repeated key keeps its first position but takes the later value.
			result.put(key, value.doubleValue());
		}

		return result;
	}

	private void updateRelIdToTreeOrder(Map<String, Double> reordered) throws MatrixException {
		if (Objects.isNull(relIdToTreeOrder)) {
			relIdToTreeOrder = computeRelIdToTreeOrder(ctx, parent);
		}
		Map<String, Double> updated = new HashMap<>(relIdToTreeOrder);
		updated.putAll(reordered);

		// Re-sorting keeps list positions in line with the new values for later index scans.
		relIdToTreeOrder = TreeOrderHelpers.sortByTreeOrder(updated);
	}


	// {{{ value getter methods
	private static Double getDoubleAtKey(Map<String, Object> map, String key) {
		// Values are cast to String; a malformed number makes parseDouble throw
		// NumberFormatException.
		String s = (String) map.get(key);
		if (Objects.isNull(s)) {
			return null;
		}

		return Double.parseDouble(s);
	}

	private static String getStringAtKey(Map<String, Object> map, String key) {
		return (String) map.get(key);
	}
	// }}}

	// region utility

	private TreeOrderManager(Context ctx, DomainObject parent) throws MatrixException {
		this.ctx = ctx;
		this.parent = parent;
		this.parent.open(ctx);
	}

	// endregion

	// region fields

	private static double DEFAULT_TREEORDER_GAP = 10000;

	private final DomainObject parent;
	private final Context ctx;

	/**
	 * Null until first use, then loaded once from the structure expansion; later changes reach it
	 * only through process results.
	 */
	private LinkedHashMap<String, Double> relIdToTreeOrder;
	/**
	 * Null until withTargetLocation; process throws IllegalStateException on a non-empty request
	 * while it is unset.
	 */
	private TreeLocation targetLocation;

	// endregion
}
