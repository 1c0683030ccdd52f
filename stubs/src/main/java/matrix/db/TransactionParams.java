// Stand-in for the platform's transaction data (matrix.db.TransactionParams): key/values kept until the transaction ends.
package matrix.db;

import java.util.HashMap;
import java.util.Map;

import matrix.util.MatrixException;

public class TransactionParams {

    private final Map<String, String> data = new HashMap<>();

    public void setData(Context context, String key, String value) throws MatrixException {
        data.put(key, value);
    }

    void clear() {
        data.clear();
    }
}
