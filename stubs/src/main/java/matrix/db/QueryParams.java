// Stand-in for the platform's query of business objects by id (matrix.db.QueryParams).
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class QueryParams {

    private final List<String> ids = new ArrayList<>();
    private final List<String> selects = new ArrayList<>();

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
        List<BusinessObjectWithSelect> out = new ArrayList<>();
        for (String id : ids) {
            Store.Obj o = Store.get().obj(id);
            if (o != null) out.add(new BusinessObjectWithSelect(o, selects));
        }
        return new QueryIterator(out);
    }
}
