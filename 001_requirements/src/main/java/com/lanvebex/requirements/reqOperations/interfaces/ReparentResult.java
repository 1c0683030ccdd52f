package com.lanvebex.requirements.reqOperations.interfaces;

import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * Describes the result of a reparenting operation: for each input
 * relationship, its lifecycle status and the resulting relationship, together
 * with the tree orders of the resulting relationships, and an optional detail
 * about further tree order updates.
 */
public class ReparentResult {
	/**
	 * Both maps are LinkedHashMap so that entries keep their insertion order. The detail is null
	 * here, meaning no further tree order update happened.
	 */
	public static ReparentResult create(LinkedHashMap<String, ReparentResultEntry> relIdToReparentResultEntry,
			LinkedHashMap<String, Double> relIdToTreeOrder) {
		Objects.requireNonNull(relIdToReparentResultEntry);
		Objects.requireNonNull(relIdToTreeOrder);
		return new ReparentResult(relIdToReparentResultEntry, relIdToTreeOrder, null);
	}

	public enum RelLifecycle {
		/**
		 * DELETE and SPLIT describe what happened to the input relationship, while COPY_REPARENT
		 * leaves it in place.
		 */
		DELETE_REPARENT, SPLIT_REPARENT, COPY_REPARENT
	}

	/**
	 * This class is immutable
	 */
	public static class ReparentResultEntry {
		public static ReparentResultEntry create(RelLifecycle inputRelStatus, String resultRelId) {
			// Both arguments are required to be non-null, so every entry names a lifecycle and a
			// resulting relationship.
			Objects.requireNonNull(inputRelStatus);
			Objects.requireNonNull(resultRelId);
			return new ReparentResultEntry(inputRelStatus, resultRelId);
		}

		public final RelLifecycle inputRelStatus;
		public final String resultRelId;

		private ReparentResultEntry(RelLifecycle inputRelStatus, String resultRelId) {
			this.inputRelStatus = inputRelStatus;
			this.resultRelId = resultRelId;
		}
	}

	/**
	 * Details about further updates of the modified tree order.
	 */
	public static abstract class Detail {

	}

	/**
	 * This class is immutable
	 */
	public static class NextSiblingImpacted extends Detail {
		/**
		 * The next sibling relationship whose tree order was also changed by reparenting.
		 */
		public final String relId;

		public NextSiblingImpacted(String relId) {
			this.relId = relId;
		}

	}

	/**
	 * This class is immutable
	 */
	public static class AllSiblingsReset extends Detail {
	}

	/**
	 * Creates an instance of reparenting result where the given next sibling
	 * relationship is also impacted by reparenting.
	 */
	public static ReparentResult createWithImpactedSibling(
			LinkedHashMap<String, ReparentResultEntry> relIdToReparentResultEntry,
			LinkedHashMap<String, Double> relIdToTreeOrder, String relId) {
		Objects.requireNonNull(relIdToReparentResultEntry);
		Objects.requireNonNull(relIdToTreeOrder);
		Objects.requireNonNull(relId);
		return new ReparentResult(relIdToReparentResultEntry, relIdToTreeOrder, new NextSiblingImpacted(relId));
	}

	/**
	 * Creates an instance of reparenting result where all siblings are reset
	 * following reparenting.
	 */
	public static ReparentResult createWithAllSiblingsReset(
			LinkedHashMap<String, ReparentResultEntry> relIdToReparentResultEntry,
			LinkedHashMap<String, Double> relIdToTreeOrder) {
		Objects.requireNonNull(relIdToReparentResultEntry);
		Objects.requireNonNull(relIdToTreeOrder);
		return new ReparentResult(relIdToReparentResultEntry, relIdToTreeOrder, new AllSiblingsReset());
	}

	public final LinkedHashMap<String, ReparentResultEntry> relIdToReparentResultEntry;
	public final LinkedHashMap<String, Double> relIdToTreeOrder;

	/**
	 * Null only when the result was built with create; the other factories always set a
	 * NextSiblingImpacted or AllSiblingsReset.
	 */
	public final Detail detail;

	private ReparentResult(LinkedHashMap<String, ReparentResultEntry> relIdToReparentResultEntry,
			LinkedHashMap<String, Double> relIdToTreeOrder, Detail detail) {
		this.relIdToReparentResultEntry = relIdToReparentResultEntry;
		this.relIdToTreeOrder = relIdToTreeOrder;
		this.detail = detail;
	}

}
