// Stand-in for the platform's MQL helper (com.matrixone.apps.domain.util.MqlUtil): the store's MQL templates with $N arguments.
package com.matrixone.apps.domain.util;

import java.util.List;

import matrix.db.Context;
import matrix.db.Mql;
import matrix.util.MatrixException;

public class MqlUtil {

    /** Runs one of the store's MQL templates with its $N arguments and returns the output. */
    public static String mqlCommand(Context context, String command, String... args) throws FrameworkException {
        try {
            return Mql.run(context, command, args);
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }

    /** The arguments given as a list ($1 is its first element). */
    public static String mqlCommand(Context context, String command, boolean useArgs, List<String> args) throws FrameworkException {
        return mqlCommand(context, command, args.toArray(new String[0]));
    }
}
