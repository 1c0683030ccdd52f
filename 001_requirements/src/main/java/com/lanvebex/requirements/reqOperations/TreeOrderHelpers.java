package com.lanvebex.requirements.reqOperations;

import com.lanvebex.requirements.ReqCodeHelpers;
import com.lanvebex.requirements.ReqSchemaUtil;
import com.matrixone.apps.domain.DomainRelationship;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * TreeOrders related helpers
 */
public final class TreeOrderHelpers {

	/** 
	 * Sets TreeOrder matrixOne attribute to the given relationship
	 *
	 * @param context context
	 * @param relationship relationship
	 * @param treeOrder treeOrder
	 * @throws MatrixException matrix exception
	 */
	public static void setTreeOrder(Context context, DomainRelationship relationship, double treeOrder) throws MatrixException {
		Objects.requireNonNull(context);
		Objects.requireNonNull(relationship);

		// Only values already at the stored precision are accepted, so a value read back equals
		// the value written.
		if (ReorderHelpers.toM1Precision(treeOrder) != treeOrder) {
			throw new IllegalArgumentException(
					"treeOrder is not a double within the precision supported by matrixOne");
		}

		Map<String, String> map = new HashMap<>();
		map.put(ReqSchemaUtil.getTreeOrderAttribute(context), String.valueOf(treeOrder));
		relationship.setAttributeValues(context, map);
	}

	/**
	 * Retrieves TreeOrder matrixOne attribute from the given relationship
	 *
	 * @param context         context
	 * @param relationshipPid relationship pid
	 * @return treeOrder tree order
	 * @throws MatrixException matrix exception
	 */
	public static double getTreeOrder(Context context, String relationshipPid) throws MatrixException {
		Objects.requireNonNull(context);
		ReqCodeHelpers.requireNonNullAndNonEmpty(relationshipPid);

		return getTreeOrder(context, DomainRelationship.newInstance(context, relationshipPid));
	}

	/**
	 * Retrieves TreeOrder matrixOne attribute from the given relationship
	 *
	 * @param context       context
	 * @param relationship relationship
	 * @return treeOrder tree order
	 * @throws MatrixException matrix exception
	 */
	public static double getTreeOrder(Context context, DomainRelationship relationship) throws MatrixException {
		Objects.requireNonNull(context);
		Objects.requireNonNull(relationship);

		var attributeList = relationship.getAttributeValues(context, ReqSchemaUtil.getTreeOrderAttribute(context));
		double treeOrder = Double.parseDouble(attributeList.getValue());

		// A stored value outside that precision is rejected rather than rounded.
		if (ReorderHelpers.toM1Precision(treeOrder) != treeOrder) {
			throw new IllegalArgumentException(
					"treeOrder is not a double within the precision supported by matrixOne");
		}

		return treeOrder;
	}

	/**
	 * Sort partToTreeMap and return as LinkedHashMap in order
	 * 
	 * @param partToTreeMap part & TreeOrder map
	 * @return LinkedHashMap
	 */
	public static LinkedHashMap<String, Double> sortByTreeOrder(Map<String, Double> partToTreeMap) {
		Objects.requireNonNull(partToTreeMap);

		LinkedHashMap<String, Double> finalOrderedMap = new LinkedHashMap<>();
		partToTreeMap.entrySet().stream().sorted(new ByTreeOrderThenByPid())
				.forEach(e -> finalOrderedMap.put(e.getKey(), e.getValue()));
		return finalOrderedMap;
	}

	
	/**
	 * Treeorder comparator (and then pid)
	 */
	private static class ByTreeOrderThenByPid implements Comparator<Map.Entry<String, Double>> {
		@Override
		public int compare(Map.Entry<String, Double> a, Map.Entry<String, Double> b) {
			int treeOrderComp = Double.compare(a.getValue(), b.getValue());
			if (treeOrderComp != 0) {
				return treeOrderComp;
			}
			// Equal tree orders fall back to pid order so the result is deterministic.
			return a.getKey().compareTo(b.getKey());
		}
	}
}
