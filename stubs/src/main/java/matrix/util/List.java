// Stand-in for the platform's list (matrix.util.List).
package matrix.util;

import java.util.ArrayList;
import java.util.Collection;

public class List<E> extends ArrayList<E> {

    public List() {
        super();
    }

    public List(int initialCapacity) {
        super(initialCapacity);
    }

    public List(Collection<? extends E> values) {
        super(values);
    }
}
