// Stand-in for the platform's kind of a new version (com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType).
package com.lanvebex.enovia.versioning.util;

public enum ENOVersioningSemanticRelationType {
    /** A new revision at the end of the object's major chain. */
    LAST,
    /** A copy that starts a chain of its own. */
    DUPLICATE;

    public static String convertSemanticVersionTypeToString(ENOVersioningSemanticRelationType type) {
        return type == null ? null : type.name();
    }
}
