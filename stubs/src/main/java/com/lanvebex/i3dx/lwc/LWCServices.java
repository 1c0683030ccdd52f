// Stand-in for the platform's change-log services (com.lanvebex.i3dx.lwc.LWCServices): user facts per session, events recorded in memory.
package com.lanvebex.i3dx.lwc;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.i3dx.changelog.Userfact;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import matrix.db.Context;
import matrix.util.MatrixException;

public class LWCServices {

    private static final Map<Context, Userfact> OPEN = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Context, Integer> DEPTH = Collections.synchronizedMap(new WeakHashMap<>());

    /** Begins a user fact and returns its id; inside an open one, the events go to it and null is returned. */
    public static String beginUserfact(Context context, String name, String description) throws MatrixException {
        synchronized (OPEN) {
            if (OPEN.containsKey(context)) {
                DEPTH.merge(context, 1, Integer::sum);
                return null;
            }
            Userfact fact = new Userfact(UUID.randomUUID().toString(), name, description, context.getUser(),
                    ChangeActionFactory.getChangeOnTransaction(context));
            OPEN.put(context, fact);
            DEPTH.put(context, 1);
            return fact.id;
        }
    }

    /** Whether a user fact is open in this session. */
    public static boolean isUserFactStarted(Context context) {
        return OPEN.containsKey(context);
    }

    /** Adds the events to the open user fact. */
    public static void logEvents(Context context, List<LWCEvent> events) throws MatrixException {
        Userfact fact = OPEN.get(context);
        if (fact == null) {
            throw new MatrixException("No user fact started");
        }
        fact.events.addAll(events);
    }

    /** Ends the open user fact, or only leaves the inner begin when begins were nested. */
    public static void endUserfact(Context context) throws MatrixException {
        synchronized (OPEN) {
            Userfact fact = OPEN.get(context);
            if (fact == null) {
                throw new MatrixException("No user fact started");
            }
            if (DEPTH.merge(context, -1, Integer::sum) > 0) {
                return;
            }
            fact.ended = true;
            OPEN.remove(context);
            DEPTH.remove(context);
        }
    }

    /** Merges the ended facts of the session's user that are not merged yet. */
    public static void runMerge(Context context) throws MatrixException, IOException {
        if (isUserFactStarted(context)) {
            throw new MatrixException("Cannot merge while a user fact is started");
        }
        for (Userfact fact : Userfact.log()) {
            if (fact.ended && !fact.merged && context.getUser().equals(fact.user)) {
                fact.merged = true;
            }
        }
    }
}
