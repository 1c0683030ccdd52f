// Stand-in for the platform's list of business objects (matrix.db.BusinessObjectList).
package matrix.db;

import java.util.ArrayList;

public class BusinessObjectList extends ArrayList<BusinessObject> {

    public BusinessObject getElement(int index) {
        return get(index);
    }
}
