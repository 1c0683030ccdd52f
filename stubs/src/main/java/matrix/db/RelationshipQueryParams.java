// Stand-in for the platform's query of connections by id (matrix.db.RelationshipQueryParams).
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class RelationshipQueryParams {

    private final StringList ids = new StringList();
    private final StringList selects = new StringList();

    public static RelationshipQueryParams getParams() {
        return new RelationshipQueryParams();
    }

    public RelationshipQueryParams setIds(StringList ids) {
        this.ids.clear();
        this.ids.addAll(ids);
        return this;
    }

    public RelationshipQueryParams setSelectStatements(StringList selects) {
        this.selects.clear();
        this.selects.addAll(selects);
        return this;
    }

    /** Selects are always evaluated as written (no substitution of symbolic names). */
    public RelationshipQueryParams setSubstitute(boolean substitute) {
        return this;
    }

    /** The connections of the ids (connection or physical ids) with their selects; ids that do not exist are skipped. */
    public RelationshipQueryIterator exec(Context context) throws MatrixException {
        return new RelationshipQueryIterator(Relationship.getSelectRelationshipData(context, ids.toStringArray(), selects, false));
    }
}
