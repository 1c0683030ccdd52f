// Stand-in for the platform's navigator helpers (com.matrixone.apps.framework.ui.UINavigatorUtil).
package com.matrixone.apps.framework.ui;

import com.matrixone.apps.domain.util.FrameworkException;

import matrix.db.Context;
import matrix.db.Schema;
import matrix.util.StringList;

public class UINavigatorUtil {

    /** The direct sub-types of a type, from the schema data. */
    public static StringList getChildrenTypeFromCache(Context context, String type, boolean flag) throws FrameworkException {
        StringList children = new StringList();
        for (String derivative : Schema.get().derivatives(type)) {
            if (type.equals(Schema.get().parent(derivative))) {
                children.add(derivative);
            }
        }
        return children;
    }
}
