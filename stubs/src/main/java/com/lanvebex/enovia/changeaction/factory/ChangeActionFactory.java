// Stand-in for the platform's change action factory (com.lanvebex.enovia.changeaction.factory.ChangeActionFactory).
package com.lanvebex.enovia.changeaction.factory;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import matrix.db.Context;

public class ChangeActionFactory {

    private static final Map<Context, String> CHANGES = Collections.synchronizedMap(new WeakHashMap<>());

    public static ChangeActionFactory CreateChangeActionFactory() {
        return new ChangeActionFactory();
    }

    /** Binds the change action to the session's work: the change log files the user facts under it. */
    public void setChangeOnTransaction(Context context, String changeId) {
        CHANGES.put(context, changeId);
    }

    /** The change action bound to the session's work, or null. */
    public static String getChangeOnTransaction(Context context) {
        return CHANGES.get(context);
    }
}
