// Stand-in for the platform's configured-entity factory access (com.lanvebex.plm.config.entity.itf.ConfiguredEntitiesFactory).
package com.lanvebex.plm.config.entity.itf;

import java.util.List;

import matrix.db.Context;

/** No configuration model exists: every entity is unconfigured and has no attached model. */
public final class ConfiguredEntitiesFactory implements IConfiguredEntitiesFactory {
    private ConfiguredEntitiesFactory() {
    }

    /** A factory of unconfigured entities. */
    public static IConfiguredEntitiesFactory getConfiguredEntitiesFactory(Context context) {
        return new ConfiguredEntitiesFactory();
    }

    @Override
    public IConfiguredEntity CreateConfiguredEntity(Context context, String id) {
        return ctx -> List.of();
    }
}
