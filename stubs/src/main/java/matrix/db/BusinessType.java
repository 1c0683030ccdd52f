// Stand-in for the platform's business type (matrix.db.BusinessType), read from the schema.
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessType {

    private final String name;

    public BusinessType(String name, Vault vault) {
        this.name = name;
    }

    /** The direct parent type (none at a root). */
    public StringList getParents(Context context) throws MatrixException {
        if (!Schema.get().isType(name)) {
            throw new MatrixException("Type '" + name + "' does not exist");
        }
        StringList out = new StringList();
        String parent = Schema.get().parent(name);
        if (parent != null) {
            out.add(parent);
        }
        return out;
    }
}
