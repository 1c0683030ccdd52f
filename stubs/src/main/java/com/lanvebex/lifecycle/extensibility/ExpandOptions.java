// Stand-in for the lifecycle framework's expand options (ExpandOptions).
package com.lanvebex.lifecycle.extensibility;

public class ExpandOptions {
    public boolean isAuthoringMode;
    public OperationType operationType;
    /** -1: all levels, 0: roots only, n: n levels. */
    public int expandLevels;
    public boolean isRoot;
    public String filterV2;
}
