// Stand-in for the lifecycle framework's provider kind ids (ProviderConstants).
package com.lanvebex.lifecycle.extensibility;

import java.util.UUID;

public final class ProviderConstants {
    public static final UUID Expand = UUID.fromString("0b5e9a70-3c2f-4e1b-8f6a-7d4c1e2a9f10");

    private ProviderConstants() {
    }
}
