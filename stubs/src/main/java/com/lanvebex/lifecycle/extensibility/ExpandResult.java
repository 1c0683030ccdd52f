// Stand-in for the lifecycle framework's expand result (ExpandResult).
package com.lanvebex.lifecycle.extensibility;

import java.util.List;

public class ExpandResult {
    private final String errorMessage;
    private final List<IExpandNode> nodes;
    private final int expandLevels;

    public ExpandResult(String errorMessage) {
        this.errorMessage = errorMessage;
        this.nodes = List.of();
        this.expandLevels = 0;
    }

    public ExpandResult(List<IExpandNode> nodes, int expandLevels) {
        this.errorMessage = null;
        this.nodes = nodes;
        this.expandLevels = expandLevels;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public List<IExpandNode> getNodes() {
        return nodes;
    }

    public int getExpandLevels() {
        return expandLevels;
    }
}
