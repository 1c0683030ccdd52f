/*
 * Models a business object in a lifecycle expand tree and keeps its relationship children in a
 * sorted order. The children live in a TreeSet ordered by type, then by expand order, then by pid.
 * Adding a child marks the set dirty. The next call to getChildren or resetChildrenExpandOrders
 * renumbers the children 1.0, 2.0 and so on in that order, then clears the flag. The capability
 * list and default action depend only on the operation kind fixed at creation.
 */
package com.lanvebex.requirements.lifecycle.expand;

import com.lanvebex.lifecycle.extensibility.ExpandNodeType;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.OperationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;

class ReqLfcBusExpandNode extends ReqLfcExpandNode {

    /**
     * Set only through setRoot, and nothing in the class clears it again.
     */
    private boolean                                        isRoot;

    @Override
    public boolean isRoot() {
        return isRoot;
    }

    @Override
    public ExpandNodeType getType() {
        return ExpandNodeType.Object;
    }

    @Override
    public List<IExpandNode> getChildren() {
        resetChildrenExpandOrders();
        // The copy is a snapshot in set order, so callers cannot add to or remove from the
        // children through it.
        return new ArrayList<IExpandNode>(children);
    }

    @Override
    public List<Integer> getCapabilites() {
        // Duplicate gets the fixed list 2, 1, 3, 4, and every other kind gets a new empty mutable
        // list.
        return (this.operationKind == OperationType.Duplicate ) ? Arrays.asList(2, 1, 3, 4) : new ArrayList<>();
    }

    @Override
    public Optional<Integer> getDefaultAction() {
        // Duplicate maps to 1, Branch maps to 6, and any other kind gives an empty Optional.
        return ( this.operationKind == OperationType.Duplicate ) ? Optional.of(1) 
        		: ( this.operationKind == OperationType.Branch ) ? Optional.of(6): Optional.empty();
    }

    static public ReqLfcBusExpandNode create(OperationType op, String pid, String type, Map<String, String> expandData) {
        Objects.requireNonNull(pid);
        Objects.requireNonNull(type);
        Objects.requireNonNull(expandData);
        Objects.requireNonNull(op);
        return new ReqLfcBusExpandNode(op, pid, type, expandData);
    }

    public void setRoot() {
        this.isRoot = true;
    }

    /**
     * The TreeSet treats a child that compares equal to one already present (same type, expand
     * order and pid) as a duplicate and does not add it, but the dirty flag is still set.
     */
    public ReqLfcBusExpandNode addChild(ReqLfcRelExpandNode node) {
        Objects.requireNonNull(node);
        this.children.add(node);
        this.updateChildrenExpandOrders = true;
        return this;
    }

    public ReqLfcBusExpandNode resetChildrenExpandOrders() {
        if (this.updateChildrenExpandOrders) {
            // Numbers follow the set's current iteration order. For example, three children of one
            // type with no order yet are sorted by pid and get 1.0, 2.0 and 3.0.
            double order = 1.0;
            for (ReqLfcRelExpandNode nd : this.children)
                nd.setExpandOrder(order++);
            this.updateChildrenExpandOrders = false;
        }
        return this;
    }

    private ReqLfcBusExpandNode(OperationType op, String pid, String type, Map<String, String> expandData) {
        super(op, pid, type, expandData);
    }

    static private class ByTypeThenTreeOrderThenByPid implements Comparator<ReqLfcRelExpandNode> {
        @Override
        public int compare(ReqLfcRelExpandNode nd1, ReqLfcRelExpandNode nd2) {
            int cmp = nd1.getEnoviaType().compareTo(nd2.getEnoviaType());
            if (cmp != 0)
                return cmp;
            
            cmp = 0;

            Optional<Double> o1 = nd1.getExpandOrder();
            Optional<Double> o2 = nd2.getExpandOrder();

            // A child that has an order sorts before one that has none. When neither has one, cmp
            // stays 0 and the pid decides.
            if (o1.isPresent() && ! o2.isPresent()) {
                cmp = -1;
            }
            if ( ! o1.isPresent() && o2.isPresent()) {
                cmp = 1;
            }
            if (o1.isPresent() && o2.isPresent()) {
                cmp = Double.compare(nd1.getExpandOrder().get(), nd2.getExpandOrder().get());
            }

            if (cmp != 0)
                return cmp;
            return nd1.getPid().compareTo(nd2.getPid());
        }
    }

    /**
     * The ordering comes from the comparator below, so equality in this set means equal type,
     * order and pid rather than equals().
     */
    private final TreeSet<ReqLfcRelExpandNode> children = new TreeSet<>(new ByTypeThenTreeOrderThenByPid());
    private boolean                          updateChildrenExpandOrders = false;

}
