// Stand-in for the lifecycle framework's capability ids (CapabilityConstant).
package com.lanvebex.lifecycle.extensibility;

import java.util.UUID;

public final class CapabilityConstant {
    public static final UUID AddPrefix = UUID.fromString("6f1c2d1e-0a44-4c43-9d59-2a1f0c7d3b01");
    public static final UUID Expand = UUID.fromString("6f1c2d1e-0a44-4c43-9d59-2a1f0c7d3b02");

    private CapabilityConstant() {
    }
}
