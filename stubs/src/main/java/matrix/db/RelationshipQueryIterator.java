// Stand-in for the platform's result of a connection query (matrix.db.RelationshipQueryIterator).
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class RelationshipQueryIterator implements Iterable<RelationshipWithSelect>, Iterator<RelationshipWithSelect>, AutoCloseable {

    private final Iterator<RelationshipWithSelect> it;

    RelationshipQueryIterator(List<RelationshipWithSelect> rows) {
        this.it = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    @Override
    public RelationshipWithSelect next() {
        return it.next();
    }

    @Override
    public Iterator<RelationshipWithSelect> iterator() {
        return this;
    }

    /**
     * Empty here; on the platform, close frees server resources.
     */
    @Override
    public void close() {
    }
}
