// Stand-in for the platform's query of business objects by id (matrix.db.QueryParams).
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class QueryParams {

    private final StringList ids = new StringList();
    private final StringList selects = new StringList();

    public static QueryParams getParams() {
        return new QueryParams();
    }

    public QueryParams setIds(StringList ids) {
        this.ids.clear();
        this.ids.addAll(ids);
        return this;
    }

    public QueryParams setSelectStatements(StringList selects) {
        this.selects.clear();
        this.selects.addAll(selects);
        return this;
    }

    /** The objects of the ids (object or physical ids) with their selects; ids that do not exist are skipped. */
    public QueryIterator exec(Context context) throws MatrixException {
        return new QueryIterator(BusinessObject.getSelectBusinessObjectData(context, ids.toStringArray(), selects, false));
    }
}
