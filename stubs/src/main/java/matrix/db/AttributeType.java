// Stand-in for the platform's attribute definition (matrix.db.AttributeType), read from the schema.
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class AttributeType {

    private final String name;

    public AttributeType(String name) {
        this.name = name;
    }

    private Schema.Attr attr() throws MatrixException {
        Schema.Attr attribute = Schema.get().attribute(name);
        if (attribute == null) {
            throw new MatrixException("Attribute '" + name + "' does not exist");
        }
        return attribute;
    }

    public void open(Context context) throws MatrixException {
        attr();
    }

    /**
     * Empty in this stub, unlike the platform's class, where close releases the opened attribute
     * type.
     */
    public void close(Context context) throws MatrixException {
    }

    public String getName() {
        return name;
    }

    /** The range values, empty when the attribute takes any value. */
    public StringList getChoices() throws MatrixException {
        return new StringList(attr().range());
    }

    public boolean isMultiVal() throws MatrixException {
        return attr().multiValue();
    }

    /** string, integer, real, boolean or timestamp. */
    public String getDataType() throws MatrixException {
        return attr().type();
    }
}
