// Stand-in for the platform's identification service (com.lanvebex.platform.model.itf.IOxidService).
package com.lanvebex.platform.model.itf;

import com.lanvebex.platform.model.Oxid;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IOxidService {
    /** The Oxid of a stored object or connection given by its physical id (or object id). */
    Oxid getOxidFromPid(Context context, String pid) throws MatrixException;
}
