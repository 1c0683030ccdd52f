// Stand-in for the lifecycle framework's expand node interface (IExpandNode).
package com.lanvebex.lifecycle.extensibility;

import java.util.List;
import java.util.Optional;

public interface IExpandNode {
    String getPid();

    String getEnoviaType();

    List<IAttributeKV> getAttributes();

    boolean isRoot();

    ExpandNodeType getType();

    List<IExpandNode> getChildren();

    List<Integer> getCapabilites();

    Optional<Integer> getDefaultAction();
}
