// Stand-in for the lifecycle framework's expand provider interface (IExpandProvider).
package com.lanvebex.lifecycle.extensibility;

import java.util.List;
import java.util.Optional;

import matrix.db.Context;

public interface IExpandProvider {
    ExpandResult expand(Context context, List<String> rootPids, ExpandOptions expandOptions,
                        IAttributeSelect select, List<ExpandOptionValue> customOptions);

    Optional<List<ExpandOption>> getCustomOptions();
}
