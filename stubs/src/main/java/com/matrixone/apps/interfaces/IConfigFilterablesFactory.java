// Stand-in for the platform's filterables factory (com.matrixone.apps.interfaces.IConfigFilterablesFactory).
package com.matrixone.apps.interfaces;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.matrixone.apps.modeler_integration.IConfigNavFilterable;
import com.matrixone.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.List;

import matrix.db.Context;

public interface IConfigFilterablesFactory {
    IConfigNavFilterable createFilterable(Context context, INavBusConnection connection) throws CfgException;

    IConfigNavListOfFilterables createListOfFilterables(Context context, List<INavBusConnection> connections)
            throws CfgException;

    IConfigNavListOfFilterables createListOfFilterablesFromPIDs(Context context, List<String> relIds)
            throws CfgException;
}
