// Stand-in for the platform's output encoder (com.matrixone.apps.domain.util.XSSUtil).
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public class XSSUtil {

    /** HTML-encodes the characters that can open markup or end an attribute; null stays null. */
    public static String encodeForHTML(Context context, String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#x27;");
                case '/' -> out.append("&#x2F;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }
}
