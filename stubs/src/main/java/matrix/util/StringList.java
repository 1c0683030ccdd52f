// Stand-in for the platform's list of strings (matrix.util.StringList).
package matrix.util;

import java.util.ArrayList;
import java.util.Collection;

public class StringList extends ArrayList<String> {

    public StringList() {
        super();
    }

    public StringList(int initialCapacity) {
        super(initialCapacity);
    }

    public StringList(String value) {
        super();
        add(value);
    }

    public StringList(Collection<String> values) {
        super(values);
    }
}
