// Stand-in for the platform's configured-entity factory (com.lanvebex.plm.config.entity.itf.IConfiguredEntitiesFactory).
package com.lanvebex.plm.config.entity.itf;

import matrix.db.Context;

public interface IConfiguredEntitiesFactory {
    IConfiguredEntity CreateConfiguredEntity(Context context, String id);
}
