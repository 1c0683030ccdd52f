package com.lanvebex.requirements.expand;

import java.util.Objects;

/**
 * Expand relationship wrapper bound to an associated business entity.
 *
 **/
public class ReqRelExpandNode extends ReqExpandNode {

    public ReqRelExpandNode(ReqNodeAttributes attributes) {
        super(attributes);
    }

    /**
     * Binds a business entity node to this instance.
     *
     * @param busNode A business entity node.
     * @return This instance for method chaining.
     **/
    public ReqRelExpandNode setChildBusNode(ReqBusExpandNode busNode) {
        // A relationship can only be bound to an existing node; null is rejected.
        Objects.requireNonNull(busNode);
        this.busNode = busNode;
        return this;
    }

    /**
     * Gets the child business entity. Should be assigned through
     * {@link #setChildBusNode}.
     *
     * @return The bus entity node bound to this instance.
     **/
    public ReqBusExpandNode getChildBusNode() {
        // Throws NullPointerException if setChildBusNode was never called, rather than returning
        // null.
        Objects.requireNonNull(busNode);
        return busNode;
    }

    private ReqBusExpandNode busNode;
}
