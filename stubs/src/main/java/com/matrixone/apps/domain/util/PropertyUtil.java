// Stand-in for the platform's schema and admin property access (com.matrixone.apps.domain.util.PropertyUtil).
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.Schema;

public class PropertyUtil {

    /** Actual schema name of a symbolic name (from the schema data); "" when the data has none. */
    public static String getSchemaProperty(Context context, String symbolicName) {
        String name = Schema.get().symbolic(symbolicName);
        return name == null ? "" : name;
    }

    /** A property of an admin object; only persons carry properties here. "" when unset. */
    public static String getAdminProperty(Context context, String adminType, String adminName, String key) throws FrameworkException {
        String value = properties(adminType, adminName).get(key);
        return value == null ? "" : value;
    }

    /** Sets a property of an admin object; undone when the context's transaction aborts. */
    public static void setAdminProperty(Context context, String adminType, String adminName, String key, String value) throws FrameworkException {
        java.util.Map<String, String> properties = properties(adminType, adminName);
        String old = properties.get(key);
        properties.put(key, value == null ? "" : value);
        context.recordUndo(() -> {
            if (old == null) properties.remove(key);
            else properties.put(key, old);
        });
    }

    private static java.util.Map<String, String> properties(String adminType, String adminName) throws FrameworkException {
        Schema.Person person = "person".equals(adminType) ? Schema.get().person(adminName) : null;
        if (person == null) throw new FrameworkException(adminType + " '" + adminName + "' does not exist");
        return person.properties();
    }
}
