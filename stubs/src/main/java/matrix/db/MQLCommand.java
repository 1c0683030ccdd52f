// Stand-in for the platform's MQL command runner (matrix.db.MQLCommand), over the store's MQL templates.
package matrix.db;

import matrix.util.MatrixException;

public class MQLCommand {

    private String result = "";
    private String error = "";

    /** Runs the command; false (with the error kept) when it fails. */
    public boolean executeCommand(Context context, String command, String... args) throws MatrixException {
        try {
            result = Mql.run(context, command, args);
            error = "";
            return true;
        } catch (MatrixException e) {
            result = "";
            error = e.getMessage();
            return false;
        }
    }

    public String getResult() {
        return result;
    }

    public String getError() {
        return error;
    }
}
