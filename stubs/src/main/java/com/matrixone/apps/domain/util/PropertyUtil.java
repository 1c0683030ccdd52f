// Stand-in for the platform's schema and admin property access (com.matrixone.apps.domain.util.PropertyUtil).
package com.matrixone.apps.domain.util;

import java.util.Map;

import matrix.db.Context;
import matrix.db.Schema;

public class PropertyUtil {

    /** Actual schema name of a symbolic name (from the schema data); "" when the data has none. */
    public static String getSchemaProperty(Context context, String symbolicName) {
        String name = Schema.get().symbolic(symbolicName);
        if (name == null) {
            return "";
        }
        return name;
    }

    /** A property of an admin object; only persons carry properties here. "" when unset. */
    public static String getAdminProperty(Context context, String adminType, String adminName, String key) throws FrameworkException {
        String value = properties(adminType, adminName).get(key);
        if (value == null) {
            return "";
        }
        return value;
    }

    /** Sets a property of an admin object; undone when the context's transaction aborts. */
    public static void setAdminProperty(Context context, String adminType, String adminName, String key, String value) throws FrameworkException {
        Map<String, String> properties = properties(adminType, adminName);
        String old = properties.get(key);
        String newValue = value;
        if (newValue == null) {
            newValue = "";
        }
        properties.put(key, newValue);
        context.recordUndo(() -> {
            if (old == null) {
                properties.remove(key);
            } else {
                properties.put(key, old);
            }
        });
    }

    private static Map<String, String> properties(String adminType, String adminName) throws FrameworkException {
        Schema.Person person = null;
        if ("person".equals(adminType)) {
            person = Schema.get().person(adminName);
        }
        if (person == null) {
            throw new FrameworkException(adminType + " '" + adminName + "' does not exist");
        }
        return person.properties();
    }
}
