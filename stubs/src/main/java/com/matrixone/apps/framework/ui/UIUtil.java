// Stand-in for the platform's UI helpers (com.matrixone.apps.framework.ui.UIUtil).
package com.matrixone.apps.framework.ui;

public class UIUtil {

    public static boolean isNotNullAndNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
