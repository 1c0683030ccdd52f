// Stand-in for the platform's connection with selected values (matrix.db.RelationshipWithSelect), also an expand step.
package matrix.db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.util.ObjectWithSelectHelper;
import matrix.util.StringList;

public class RelationshipWithSelect extends Relationship implements ObjectWithSelectHelper {

    private final Map<String, List<String>> data = new LinkedHashMap<>();
    private final BusinessObjectWithSelect target;

    /** Evaluates the selects on the connection now; in an expand, target is the object reached. */
    RelationshipWithSelect(Context context, Store.Rel rel, List<String> selects, BusinessObjectWithSelect target) {
        super(rel.id());
        for (String select : selects) {
            data.put(select, Store.get().select(context, rel, select));
        }
        this.target = target;
    }

    @Override
    public String getSelectData(String select) {
        return Store.asString(data.get(select));
    }

    @Override
    public StringList getSelectDataList(String select) {
        return Store.asList(data.get(select));
    }

    /** The object reached by this expand step. */
    public BusinessObjectWithSelect getTarget() {
        return target;
    }
}
