// Stand-in for the platform's instance-duplication interface (com.matrixone.apps.interfaces.IDuplicationServiceForConfiguredOperations).
package com.matrixone.apps.interfaces;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

public interface IDuplicationServiceForConfiguredOperations {
    Map<INavBusConnection, INavBusConnection> duplicateInstanceList(Context context, Set<INavBusConnection> connections,
            Hashtable<String, Object> params) throws Exception;
}
