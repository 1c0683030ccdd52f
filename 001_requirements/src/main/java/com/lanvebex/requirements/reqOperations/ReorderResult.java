package com.lanvebex.requirements.reqOperations;

import com.lanvebex.requirements.reqOperations.interfaces.ReparentResult;

import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * Describes the result of a tree order update: the new tree order of each placed relationship,
 * and an optional detail about further updates. The detail kinds are those of ReparentResult.
 */
public final class ReorderResult {

	/**
	 * Details about further updates of the modified tree order.
	 */
	public interface Detail {
	}

	/**
	 * The next sibling relationship whose tree order was also changed.
	 */
	public static final class NextSiblingImpacted extends ReparentResult.NextSiblingImpacted implements Detail {
		/**
		 * Subclasses the ReparentResult kind so that one detail object is an instance of both that
		 * kind and Detail.
		 */
		public NextSiblingImpacted(String relId) {
			super(relId);
		}
	}

	/**
	 * All siblings were given new tree orders.
	 */
	public static final class AllSiblingsReset extends ReparentResult.AllSiblingsReset implements Detail {
	}

	/**
	 * An empty map with a null detail means that no relationship got a tree order.
	 */
	public static ReorderResult createEmptyResult() {
		return new ReorderResult(new LinkedHashMap<>(), null);
	}

	/**
	 * A null map fails at once with NullPointerException. The detail stays null because only the
	 * relationships in the map changed.
	 */
	public static ReorderResult create(LinkedHashMap<String, Double> relIdToTreeOrder) {
		return new ReorderResult(Objects.requireNonNull(relIdToTreeOrder), null);
	}

	/**
	 * relId names the next sibling that was shifted as well. A null map or a null id fails at
	 * once.
	 */
	public static ReorderResult createWithImpactedSibling(LinkedHashMap<String, Double> relIdToTreeOrder, String relId) {
		return new ReorderResult(Objects.requireNonNull(relIdToTreeOrder), new NextSiblingImpacted(Objects.requireNonNull(relId)));
	}

	public static ReorderResult createWithAllSiblingsReset(LinkedHashMap<String, Double> relIdToTreeOrder) {
		return new ReorderResult(Objects.requireNonNull(relIdToTreeOrder), new AllSiblingsReset());
	}

	/**
	 * The map is stored as passed, without a copy. Its iteration order is the order in which the
	 * caller put the entries.
	 */
	public final LinkedHashMap<String, Double> relIdToTreeOrder;

	/**
	 * Null when only the given relationships got new tree orders.
	 */
	public final Detail detail;

	private ReorderResult(LinkedHashMap<String, Double> relIdToTreeOrder, Detail detail) {
		this.relIdToTreeOrder = relIdToTreeOrder;
		this.detail = detail;
	}
}
