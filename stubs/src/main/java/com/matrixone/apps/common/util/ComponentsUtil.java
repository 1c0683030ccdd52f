// Stand-in for the platform's licence check (com.matrixone.apps.common.util.ComponentsUtil): it always refuses.
package com.matrixone.apps.common.util;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ComponentsUtil {

    /** No licence can be reserved here: this always throws. */
    public static void checkLicenseReserved(Context context, String product) throws MatrixException {
        throw new MatrixException("No licence for product " + product);
    }
}
