// Stand-in for the platform's result of an expand (matrix.db.ExpansionIterator).
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class ExpansionIterator implements Iterable<RelationshipWithSelect>, AutoCloseable {

    private final List<RelationshipWithSelect> steps;

    ExpansionIterator(List<RelationshipWithSelect> steps) {
        this.steps = steps;
    }

    @Override
    public Iterator<RelationshipWithSelect> iterator() {
        return steps.iterator();
    }

    /**
     * Empty here; on the platform, close frees server resources.
     */
    @Override
    public void close() {
    }
}
