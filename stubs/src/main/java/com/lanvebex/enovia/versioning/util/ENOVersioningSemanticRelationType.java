// Stand-in for the platform's kind of a new version (com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType).
package com.lanvebex.enovia.versioning.util;

public enum ENOVersioningSemanticRelationType {
    /** A new revision at the end of the object's major chain. */
    LAST,
    /** A copy that starts a chain of its own. */
    DUPLICATE;

    /** The constant's name; null for null. */
    public static String convertSemanticVersionTypeToString(ENOVersioningSemanticRelationType type) {
        if (type == null) {
            return null;
        }
        return type.name();
    }
}
