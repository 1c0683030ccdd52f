// Stand-in for the platform's context helper (com.matrixone.apps.domain.util.ContextUtil): transactions, save points, push/pop context.
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.Schema;
import matrix.util.MatrixException;

public class ContextUtil {

    /** The user a pushed context runs as. */
    static String superUser() {
        return Schema.get().symbolic("person_UserAgent");
    }

    /** Starts a transaction, or nests in the active one (only the outermost commit ends it). */
    public static void startTransaction(Context context, boolean update) throws FrameworkException {
        try {
            if (context.isTransactionActive()) {
                context.nest(1);
            } else {
                context.start(update);
            }
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }

    /** Commits the active transaction, or only leaves a nested one; nothing without a transaction. */
    public static void commitTransaction(Context context) throws FrameworkException {
        try {
            if (!context.isTransactionActive()) {
                return;
            }
            if (context.nest(0) > 0) {
                context.nest(-1);
            } else {
                context.commit();
            }
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }

    /** Rolls back every change of the active transaction (nested ones included). */
    public static void abortTransaction(Context context) {
        try {
            if (context.isTransactionActive()) {
                context.abort();
            }
        } catch (MatrixException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the context has a transaction open. */
    public static boolean isTransactionActive(Context context) {
        return context.isTransactionActive();
    }

    /** Marks a save point in the active transaction. */
    public static void setSavePoint(Context context, String name) throws FrameworkException {
        try {
            context.setSavePoint(name);
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }

    /** Rolls back the changes made since the named save point. */
    public static void abortSavePoint(Context context, String name) throws FrameworkException {
        try {
            context.abortSavePoint(name);
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }

    /** Runs as the super user until popContext. */
    public static void pushContext(Context context) throws FrameworkException {
        context.pushUser(superUser());
    }

    /** Runs as the user pushed over again. */
    public static void popContext(Context context) throws FrameworkException {
        try {
            context.popUser();
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }

    /** A context of the super user, for reading settings. */
    public static Context getAnonymousContext() throws FrameworkException {
        return new Context(superUser());
    }
}
