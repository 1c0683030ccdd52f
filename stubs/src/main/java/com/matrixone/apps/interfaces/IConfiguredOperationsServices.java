// Stand-in for the platform's configured operations (com.matrixone.apps.interfaces.IConfiguredOperationsServices).
package com.matrixone.apps.interfaces;

import com.lanvebex.plm.config.expression.exception.CfgException;
import com.matrixone.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.Hashtable;
import java.util.Map;

import matrix.db.Context;

public interface IConfiguredOperationsServices {
    ICfgOperationImplementer.ConfiguredOperationGlobalResult Add(Context context, IConfigNavListOfFilterables added)
            throws CfgException;

    ICfgOperationImplementer.ConfiguredOperationGlobalResult Delete(Context context,
            IConfigNavListOfFilterables deleted) throws CfgException;

    ICfgOperationImplementer.ConfiguredOperationGlobalResult Reparent(Context context,
            IConfigNavListOfFilterables sources, IConfigNavListOfFilterables targets, Map<String, String> sourceToTarget,
            boolean isSplit) throws CfgException;

    ICfgOperationImplementer.ConfiguredOperationGlobalResult Replace(Context context,
            IConfigNavListOfFilterables origins, IConfigNavListOfFilterables replaced, Map<String, String> originToReplaced,
            Hashtable<String, Object> params) throws CfgException;
}
