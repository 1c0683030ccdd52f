// Stand-in for the lifecycle framework's operation kinds (OperationType).
package com.lanvebex.lifecycle.extensibility;

public enum OperationType {
    Compare, Duplicate, Branch
}
