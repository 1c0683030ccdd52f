// Stand-in for the platform's attribute value (matrix.db.Attribute).
package matrix.db;

import matrix.util.StringList;

public class Attribute {

    private final AttributeType type;
    private final String value;

    public Attribute(AttributeType type, String value) {
        this.type = type;
        this.value = value;
    }

    /** A multi-valued attribute's values, kept joined by \u0007. */
    public Attribute(AttributeType type, StringList values) {
        this(type, String.join(Store.MULTI, values));
    }

    public String getName() {
        return type.getName();
    }

    public String getValue() {
        return value;
    }
}
