// Stand-in for the platform's list of strings (matrix.util.StringList).
package matrix.util;

import java.util.Arrays;
import java.util.Collection;

public class StringList extends List<String> {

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

    public static StringList create(String... values) {
        return new StringList(Arrays.asList(values));
    }

    public static StringList create(java.util.List<String> values) {
        return new StringList(values);
    }

    public static StringList asList(java.util.List<String> values) {
        return new StringList(values);
    }

    public void addElement(String value) {
        add(value);
    }

    public String elementAt(int index) {
        return get(index);
    }

    public String[] toStringArray() {
        return toArray(new String[0]);
    }
}
