// Stand-in for the platform's autonaming format per type (com.lanvebex.ootbConfiguration.deployment.impl.ObjectAutonamingFormat), read from the type properties "autonaming.*".
package com.lanvebex.ootbConfiguration.deployment.impl;

import matrix.db.Context;
import matrix.db.Schema;
import matrix.util.MatrixException;

public class ObjectAutonamingFormat {

    static final String[] KEYS = { "prefix", "serialName", "suffix", "separator", "package" };

    /** The format of the type or of its nearest ancestor that has one: prefix, serial name, suffix, separator, package. */
    public String[] RetrieveNamingParameters(Context context, String type) throws MatrixException {
        Schema schema = Schema.get();
        for (String formatType = type; formatType != null; formatType = schema.parent(formatType)) {
            if (!schema.typeProperty(formatType, "autonaming.separator").isEmpty()) {
                String[] format = new String[KEYS.length];
                for (int i = 0; i < KEYS.length; i++) {
                    format[i] = schema.typeProperty(formatType, "autonaming." + KEYS[i]);
                }
                return format;
            }
        }
        throw new MatrixException("No autonaming format for type " + type);
    }
}
