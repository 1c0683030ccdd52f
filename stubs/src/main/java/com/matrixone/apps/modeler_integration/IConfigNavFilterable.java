// Stand-in for the platform's configuration filterable (com.matrixone.apps.modeler_integration.IConfigNavFilterable).
package com.matrixone.apps.modeler_integration;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;

import matrix.db.Context;

public interface IConfigNavFilterable {
    INavBusConnection getNavBusConnection(Context context);
}
