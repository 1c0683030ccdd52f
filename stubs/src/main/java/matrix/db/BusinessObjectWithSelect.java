// Stand-in for the platform's business object with selected values (matrix.db.BusinessObjectWithSelect).
package matrix.db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.util.ObjectWithSelectHelper;
import matrix.util.StringList;

public class BusinessObjectWithSelect extends BusinessObject implements ObjectWithSelectHelper {

    private final Map<String, List<String>> data = new LinkedHashMap<>();

    /** Evaluates the selects on the object now. */
    BusinessObjectWithSelect(Context context, Store.Obj object, List<String> selects) {
        super(object.id());
        for (String select : selects) {
            data.put(select, Store.get().select(context, object, select));
        }
    }

    @Override
    public String getSelectData(String select) {
        return Store.asString(data.get(select));
    }

    @Override
    public StringList getSelectDataList(String select) {
        return Store.asList(data.get(select));
    }
}
