// Stand-in for the platform's MQL command runner (matrix.db.MQLCommand), over the store's MQL templates.
package matrix.db;

import matrix.util.MatrixException;

public class MQLCommand {

    /** Runs the command; false when it fails. */
    public boolean executeCommand(Context context, String command, String... args) throws MatrixException {
        try {
            Mql.run(context, command, args);
            return true;
        } catch (MatrixException e) {
            // The error message is dropped here, while the platform keeps it for getError().
            return false;
        }
    }
}
