// Stand-in for the platform's identifiable element (com.lanvebex.platform.model.itf.nav.IOxIdentifiable).
package com.lanvebex.platform.model.itf.nav;

import com.lanvebex.platform.model.Oxid;

public interface IOxIdentifiable {
    Oxid getOxid();
}
