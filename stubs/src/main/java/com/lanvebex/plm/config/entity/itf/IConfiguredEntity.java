// Stand-in for the platform's configured entity (com.lanvebex.plm.config.entity.itf.IConfiguredEntity).
package com.lanvebex.plm.config.entity.itf;

import java.util.List;

import matrix.db.Context;

public interface IConfiguredEntity {
    /** Ids of the configuration models attached to the entity. */
    List<String> getAttachedModels(Context context);
}
