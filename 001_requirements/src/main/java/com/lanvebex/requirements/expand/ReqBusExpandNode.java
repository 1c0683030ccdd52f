package com.lanvebex.requirements.expand;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * REQ bus expand tree node
 */
public class ReqBusExpandNode extends ReqExpandNode {

  /**
   * Create instance.
   *
   * @param selectables
   *          selected data
   */
  public ReqBusExpandNode(ReqNodeAttributes selectables) {
    super(selectables);
  }

  /**
   * @return the child relationship nodes
   */
  public Set<ReqRelExpandNode> getChildRelNodes() {
    return this.relNodes;
  }

  /**
   * Adds the given child relationship node thereby building-up the current
   * expand tree.
   *
   * @param childNode
   *          to add
   * @return the same instance
   */
  public ReqBusExpandNode addChildRelNode(ReqRelExpandNode childNode) {
    Objects.requireNonNull(childNode);
    relNodes.add(childNode);
    return this;
  }

  /**
   * Abstract expand tree visitor.
   */
  public static abstract class ReqExpandTreeVisitor {
    /**
     * Called on entering a BUS node.
     *
     * @param busNode
     *          to accept
     * @return false to interrupt this visitor
     */
    public boolean acceptPRE(ReqBusExpandNode busNode) {
      return true;
    }
    /**
     * Called on leaving a BUS node.
     *
     * @param busNode
     *          to accept
     * @return false to interrupt this visitor
     */
    public boolean acceptPOST(ReqBusExpandNode busNode) {
      return true;
    }
    /**
     * Called on entering a REL node.
     *
     * @param relNode
     *          to accept
     * @return false to interrupt this visitor
     */
    public boolean acceptPRE(ReqRelExpandNode relNode) {
      return true;
    }
    /**
     * Called on leaving a REL node.
     *
     * @param relNode
     *          to accept
     * @return false to interrupt this visitor
     */
    public boolean acceptPOST(ReqRelExpandNode relNode) {
      return true;
    }
  }

  /**
   * Visits the expand tree originating at this node in depth-first order.
   *
   * The visitor's methods are invoked according to
   * {@link ReqExpandTreeVisitor}.
   *
   * @see ReqExpandTreeVisitor
   *
   * @param visitor
   *          to use. May add logic to {@link Override}
   *          accept-methods of the visitor.
   *
   * @see ReqExpandTreeVisitor#acceptPRE(ReqBusExpandNode)
   * @see ReqExpandTreeVisitor#acceptPOST(ReqBusExpandNode)
   * @see ReqExpandTreeVisitor#acceptPRE(ReqRelExpandNode)
   * @see ReqExpandTreeVisitor#acceptPOST(ReqRelExpandNode)
   */
  public void visit(ReqExpandTreeVisitor visitor) {
    Objects.requireNonNull(visitor);
    visitBusNodeDepthFirst(this, visitor, new HashSet<>());
  }

  // returns false if interrupted
  private static boolean visitBusNodeDepthFirst(ReqBusExpandNode busNode, ReqExpandTreeVisitor visitor, Set<ReqBusExpandNode> path) {
    // A bus node already on the current path closes a cycle and is not walked again.
    if (!path.add(busNode)) {
      return true;
    }
    // Visit order per bus node: acceptPRE, then each child relationship subtree, then acceptPOST;
    // any false aborts the whole walk at once.
    if (!visitor.acceptPRE(busNode)) {
      return false; // interrupted
    }
    // Child order follows a HashSet and is therefore not stable across runs.
    for (ReqRelExpandNode relNode : busNode.getChildRelNodes()) {
      if (!visitRelNodeDepthFirst(relNode, visitor, path)) {
        // Propagates an interruption from deeper in the tree so no further siblings or POST
        // callbacks run.
        return false;
      }
    }
    if (!visitor.acceptPOST(busNode)) {
      return false; // interrupted
    }
    path.remove(busNode);
    return true;
  }

  // returns false if interrupted
  private static boolean visitRelNodeDepthFirst(ReqRelExpandNode relNode, ReqExpandTreeVisitor visitor, Set<ReqBusExpandNode> path) {
    if (!visitor.acceptPRE(relNode)) {
      return false; // interrupted
    }
    // A relationship always has exactly one child bus node here; a null child would fail inside
    // the recursion.
    if (!visitBusNodeDepthFirst(relNode.getChildBusNode(), visitor, path)) {
      return false; // interrupted
    }
    if (!visitor.acceptPOST(relNode)) {
      return false; // interrupted
    }
    return true;
  }

  /**
   * Set of identity-based nodes, since ReqExpandNode does not override equals or hashCode; adding
   * the same node twice is ignored.
   */
  private Set<ReqRelExpandNode> relNodes = new HashSet<>();
}
