// Stand-in for the platform's result of a business object query (matrix.db.QueryIterator).
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class QueryIterator implements Iterable<BusinessObjectWithSelect>, Iterator<BusinessObjectWithSelect>, AutoCloseable {

    private final Iterator<BusinessObjectWithSelect> it;

    QueryIterator(List<BusinessObjectWithSelect> rows) {
        this.it = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    @Override
    public BusinessObjectWithSelect next() {
        return it.next();
    }

    @Override
    public Iterator<BusinessObjectWithSelect> iterator() {
        return this;
    }

    /**
     * Empty here; on the platform, close frees server resources.
     */
    @Override
    public void close() {
    }
}
