// Stand-in for the platform's database exception (matrix.util.MatrixException).
package matrix.util;

public class MatrixException extends Exception {

    public MatrixException() {
        super();
    }

    public MatrixException(String message) {
        super(message);
    }
}
