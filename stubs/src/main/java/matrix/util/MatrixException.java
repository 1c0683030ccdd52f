// Stand-in for the platform's database exception (matrix.util.MatrixException).
package matrix.util;

import java.util.ArrayList;

public class MatrixException extends Exception {

    private final java.util.List<String> messages = new ArrayList<>();

    public MatrixException() {
        super();
    }

    public MatrixException(String message) {
        super(message);
        if (message != null) {
            messages.add(message);
        }
    }

    public MatrixException(Throwable cause) {
        super(cause);
        if (cause != null && cause.getMessage() != null) {
            messages.add(cause.getMessage());
        }
    }

    /** Adds a line; getMessage() gives all lines joined with "\n". */
    public void addMessage(String message) {
        messages.add(message);
    }

    @Override
    public String getMessage() {
        if (messages.isEmpty()) {
            return super.getMessage();
        }
        return String.join("\n", messages);
    }
}
