// Stand-in for the platform's tree order helper (com.matrixone.apps.domain.util.TreeOrderUtil).
package com.matrixone.apps.domain.util;

public class TreeOrderUtil {

    private static double last;

    /** A tree order after every one given before: the current time in ms, always increasing. */
    public static synchronized double getNextTreeOrderValue() {
        last = Math.max(last + 1, System.currentTimeMillis());
        return last;
    }
}
