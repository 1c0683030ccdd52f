// Stand-in for the platform's database session (matrix.db.Context): user, locale, custom data, transaction.
package matrix.db;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import matrix.util.MatrixException;

public class Context {

    private String user;
    private final Deque<String> pushedUsers = new ArrayDeque<>();
    private Locale locale = Locale.ENGLISH;
    private String application;
    private final Vault vault = new Vault("eService Production");
    private final Map<String, String> customData = new HashMap<>();
    private final List<ClientTask> clientTasks = new ArrayList<>();
    private final TransactionParams transactionParams = new TransactionParams();
    // transaction: undo actions of the changes made since start, null when none is active
    private List<Runnable> undo;
    private int nesting;
    private final Map<String, Integer> savePoints = new LinkedHashMap<>();

    public Context(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    public Locale getLocale() {
        return locale;
    }

    /** Stand-in internal: the sign-in sets the locale of the request. */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Session getSession() {
        return new Session(locale.getLanguage());
    }

    public Vault getVault() {
        return vault;
    }

    public String getTenant() {
        return null; // no tenant: on premise
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getCustomData(String key) {
        return customData.get(key);
    }

    public void setCustomData(String key, String value) {
        customData.put(key, value);
    }

    public TransactionParams getTransactionParams() {
        return transactionParams;
    }

    /** A frame context runs in the same session and transaction. */
    public Context getFrameContext(String name) {
        return this;
    }

    public void shutdown() throws MatrixException {
        if (undo != null) {
            rollback(0);
        }
        undo = null;
        user = null;
    }

    // ---- client tasks (messages for the client) ----
    public void updateClientTasks() throws MatrixException {
        // the tasks are kept in this context as they are added; nothing to fetch
    }

    public List<ClientTask> getClientTasks() {
        return new ArrayList<>(clientTasks);
    }

    public void clearClientTasks() {
        clientTasks.clear();
    }

    /** Stand-in internal: a notice for the client (used by other stand-ins). */
    public void addClientTask(String taskData) {
        clientTasks.add(new ClientTask(taskData));
    }

    // ---- transactions ----
    public boolean isTransactionActive() {
        return undo != null;
    }

    /**
     * The update flag is ignored here, while on the platform start(false) opens a read-only
     * transaction.
     */
    public void start(boolean update) throws MatrixException {
        if (undo != null) {
            throw new MatrixException("Transaction already active");
        }
        undo = new ArrayList<>();
        nesting = 0;
        savePoints.clear();
    }

    public void commit() throws MatrixException {
        if (undo == null) {
            throw new MatrixException("No transaction active");
        }
        end();
    }

    public void abort() throws MatrixException {
        if (undo == null) {
            throw new MatrixException("No transaction active");
        }
        rollback(0);
        end();
    }

    private void end() {
        undo = null;
        nesting = 0;
        savePoints.clear();
        transactionParams.clear();
    }

    /** Stand-in internal: nesting of ContextUtil transactions inside this one. */
    public int nest(int delta) {
        nesting += delta;
        return nesting;
    }

    /** Stand-in internal: the store records how to undo each change made in a transaction. */
    public void recordUndo(Runnable action) {
        if (undo != null) {
            undo.add(action);
        }
    }

    public void setSavePoint(String name) throws MatrixException {
        if (undo == null) {
            throw new MatrixException("No transaction active");
        }
        savePoints.put(name, undo.size());
    }

    public void abortSavePoint(String name) throws MatrixException {
        Integer mark = savePoints.get(name);
        if (undo == null || mark == null) {
            throw new MatrixException("No save point " + name);
        }
        rollback(mark);
    }

    private void rollback(int mark) {
        synchronized (Store.get()) {
            while (undo.size() > mark) {
                undo.remove(undo.size() - 1).run();
            }
        }
    }

    // ---- user switch (push/pop context) ----
    /** Stand-in internal: runs as another user until popUser. */
    public void pushUser(String other) {
        pushedUsers.push(user);
        user = other;
    }

    public void popUser() throws MatrixException {
        if (pushedUsers.isEmpty()) {
            throw new MatrixException("No pushed context");
        }
        user = pushedUsers.pop();
    }

    // ---- small types of the session ----
    public static class Session {
        private final String language;

        Session(String language) {
            this.language = language;
        }

        public String getLanguage() {
            return language;
        }
    }
}
