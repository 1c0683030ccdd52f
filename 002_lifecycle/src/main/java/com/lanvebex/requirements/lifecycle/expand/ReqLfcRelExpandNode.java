/*
 * Represents a relationship in an expand result. It is never a root, is always of type Relation,
 * has no capabilities or default action, and leads to the one object node set through setChild.
 * Its tree order is kept as a string in the inherited expandData map and is read and written
 * through getExpandOrder and setExpandOrder.
 */
package com.lanvebex.requirements.lifecycle.expand;

import com.lanvebex.lifecycle.extensibility.ExpandNodeType;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.OperationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

final class ReqLfcRelExpandNode extends ReqLfcExpandNode {

		@Override
		public boolean isRoot() {
			return false;
		}

		@Override
		public ExpandNodeType getType() {
			return ExpandNodeType.Relation;
		}

		/**
		 * Arrays.asList gives a fixed-size one-element list over the stored child, so callers
		 * cannot add or remove children through it.
		 */
		@Override
		public List<IExpandNode> getChildren() {
			return Arrays.asList(this.child);

		}

		@Override
		public List<Integer> getCapabilites() {
			return new ArrayList<>();
		}

		@Override
		public Optional<Integer> getDefaultAction() {
			return Optional.empty();
		}

		/**
		 * Every argument is checked before construction, so a null fails here with
		 * NullPointerException instead of surfacing later during use.
		 */
		public static ReqLfcRelExpandNode create (OperationType operationType, String id, String objectType, Map<String, String> data) {
			Objects.requireNonNull(id);
			Objects.requireNonNull(objectType);
			Objects.requireNonNull(data);
			Objects.requireNonNull(operationType);

			return new ReqLfcRelExpandNode(operationType, id, objectType, data);
		}

		/**
		 * Returns this so that creation and child wiring can be chained in one expression.
		 */
		public ReqLfcRelExpandNode setChild (ReqLfcBusExpandNode child) {
			Objects.requireNonNull(child);

			this.child = child;

			return this;
		}

		/**
		 * A missing or empty tree order yields an empty Optional; otherwise the string is parsed,
		 * so "3" gives 3.0, and a non-numeric value throws NumberFormatException.
		 */
		@SuppressWarnings("nls")
		public Optional<Double> getExpandOrder() {
			String treeOrder = this.expandData.get("ro.plminstance.V_treeorder");

			Double value = null;
			if (Objects.nonNull(treeOrder)) {
				if (!treeOrder.isEmpty()) {
					value = Double.parseDouble(treeOrder);
				}
			}

			return Optional.ofNullable(value);
		}

		@SuppressWarnings("nls")
		public ReqLfcRelExpandNode setExpandOrder (double order) {
			this.expandData.put("ro.plminstance.V_treeorder", String.valueOf(order));

			return this;
		}

		private ReqLfcBusExpandNode child;

		private ReqLfcRelExpandNode(OperationType operationType, String id, String type, Map<String, String> data) {
			super(operationType, id, type, data);
		}
}
