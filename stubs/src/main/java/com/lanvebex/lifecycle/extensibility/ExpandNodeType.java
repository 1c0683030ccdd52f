// Stand-in for the lifecycle framework's expand node kind (ExpandNodeType).
package com.lanvebex.lifecycle.extensibility;

public enum ExpandNodeType {
    Object, Relation
}
