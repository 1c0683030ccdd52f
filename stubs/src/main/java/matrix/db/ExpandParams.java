// Stand-in for the platform's expand request (matrix.db.ExpandParams).
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class ExpandParams {

    public enum ExpandDirection { FROM, TO }

    private ExpandDirection direction = ExpandDirection.FROM;
    private String typePattern = "*";
    private String relPattern = "*";
    private final List<String> busSelects = new ArrayList<>();
    private final List<String> relSelects = new ArrayList<>();
    private short recurse = 1;
    private String id;

    public static ExpandParams getParams() {
        return new ExpandParams();
    }

    public ExpandParams setDirection(ExpandDirection direction) {
        this.direction = direction;
        return this;
    }

    public ExpandParams setTypePattern(String typePattern) {
        this.typePattern = typePattern;
        return this;
    }

    public ExpandParams setRelPattern(String relPattern) {
        this.relPattern = relPattern;
        return this;
    }

    public ExpandParams setBusSelects(StringList selects) {
        busSelects.clear();
        busSelects.addAll(selects);
        return this;
    }

    public ExpandParams setRelSelects(StringList selects) {
        relSelects.clear();
        relSelects.addAll(selects);
        return this;
    }

    /** Levels to expand; 0 means all. */
    public ExpandParams setRecurse(short recurse) {
        this.recurse = recurse;
        return this;
    }

    public ExpandParams setId(String id) {
        this.id = id;
        return this;
    }

    /** Expands the object: one step per connection, depth-first, each with its selects and the object reached. */
    public ExpansionIterator exec(Context context) throws MatrixException {
        Store store = Store.get();
        Store.Obj root = store.requireObj(id);
        List<RelationshipWithSelect> steps = new ArrayList<>();
        for (Store.Row row : store.expand(root, relPattern, typePattern, direction != ExpandDirection.FROM,
                direction != ExpandDirection.TO, recurse)) {
            steps.add(new RelationshipWithSelect(context, row.rel(), relSelects, new BusinessObjectWithSelect(context, row.obj(), busSelects)));
        }
        return new ExpansionIterator(steps);
    }
}
