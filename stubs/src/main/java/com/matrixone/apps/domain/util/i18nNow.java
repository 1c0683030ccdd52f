// Stand-in for the platform's older translation helper (com.matrixone.apps.domain.util.i18nNow).
package com.matrixone.apps.domain.util;

import matrix.util.StringList;

public class i18nNow {

    /** The display texts of range values of an attribute, as EnoviaResourceBundle gives them. */
    public static StringList getAttrRangeI18NStringList(String attribute, StringList choices, String language) throws FrameworkException {
        return EnoviaResourceBundle.getAttrRangeI18NStringList(null, attribute, choices, language);
    }

    /** The display name of a role; the name itself when the bundle has none. */
    public static String getRoleI18NString(String role, String language) throws FrameworkException {
        return EnoviaResourceBundle.nls("emxFramework.Role." + role, language, role);
    }
}
