// Stand-in for the platform's configured operations access (com.matrixone.apps.factory.ConfigOperationsServicesFactory).
package com.matrixone.apps.factory;

import com.matrixone.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationGlobalResult;
import com.matrixone.apps.interfaces.ICfgOperationImplementer.ConfiguredOperationStatus;
import com.matrixone.apps.interfaces.IConfiguredOperationsServices;
import com.matrixone.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.Hashtable;
import java.util.Map;

import matrix.db.Context;

/**
 * No configuration model exists: every instance is unconfigured, so each operation leaves the
 * physical change to the caller (NEED_PHYSICAL_OP), one result per connection id given.
 */
public final class ConfigOperationsServicesFactory implements IConfiguredOperationsServices {
    private static final ConfigOperationsServicesFactory SERVICES = new ConfigOperationsServicesFactory();

    private ConfigOperationsServicesFactory() {
    }

    /** The services of the unconfigured model. */
    public static IConfiguredOperationsServices getConfiguredOperationsServices() {
        return SERVICES;
    }

    private static ConfiguredOperationGlobalResult unconfigured(IConfigNavListOfFilterables filterables) {
        return new ConfiguredOperationGlobalResult(filterables.getIds(), ConfiguredOperationStatus.NEED_PHYSICAL_OP);
    }

    @Override
    public ConfiguredOperationGlobalResult Add(Context context, IConfigNavListOfFilterables added) {
        return unconfigured(added);
    }

    @Override
    public ConfiguredOperationGlobalResult Delete(Context context, IConfigNavListOfFilterables deleted) {
        return unconfigured(deleted);
    }

    @Override
    public ConfiguredOperationGlobalResult Reparent(Context context, IConfigNavListOfFilterables sources,
            IConfigNavListOfFilterables targets, Map<String, String> sourceToTarget, boolean isSplit) {
        return unconfigured(sources);
    }

    @Override
    public ConfiguredOperationGlobalResult Replace(Context context, IConfigNavListOfFilterables origins,
            IConfigNavListOfFilterables replaced, Map<String, String> originToReplaced, Hashtable<String, Object> params) {
        return unconfigured(origins);
    }
}
