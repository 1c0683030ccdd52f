/*
 * Holds what every lifecycle expand node shares: pid, type, operation kind and a key-to-value data
 * map. Each is checked for null at construction and exposed through IExpandNode.
 */
package com.lanvebex.requirements.lifecycle.expand;

import com.lanvebex.lifecycle.extensibility.AttributeKV;
import com.lanvebex.lifecycle.extensibility.IAttributeKV;
import com.lanvebex.lifecycle.extensibility.IExpandNode;
import com.lanvebex.lifecycle.extensibility.OperationType;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Base class for requirements lifecycle expand nodes.
 * 
 * @see IExpandNode
 */
abstract class ReqLfcExpandNode implements IExpandNode {
    protected final String                                  pid;
    protected final String                                  type;
    protected final OperationType                           operationKind;
    protected final Map<String,String>                      expandData;

    @Override
    public String getPid() {
        return this.pid;
    }

    @Override
    public String getEnoviaType() {
        return this.type;
    }

    @Override
    public List<IAttributeKV> getAttributes() {
        // Builds a new list on each call, with one AttributeKV per data entry in the map's
        // iteration order.
        return expandData.entrySet().stream().map(kv -> new AttributeKV(kv.getKey(), kv.getValue())).collect(Collectors.toList());
    }
    
    protected ReqLfcExpandNode(OperationType op, String pid, String type, Map<String,String> expandData) {
        Objects.requireNonNull(pid);
        Objects.requireNonNull(type);
        Objects.requireNonNull(expandData);
        Objects.requireNonNull(op);
        this.pid = pid;
        this.type = type;
        // The map is kept as given, not copied, so later changes by the caller show up in
        // getAttributes.
        this.expandData = expandData;
        this.operationKind = op;
    }
}
