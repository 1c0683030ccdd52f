// Stand-in for the lifecycle framework's requested attribute keys (IAttributeSelect).
package com.lanvebex.lifecycle.extensibility;

import java.util.List;

public interface IAttributeSelect {
    List<String> selectBO();

    List<String> computeSelectBO();

    List<String> selectRel();
}
