// Stand-in for the platform's output encoder (com.matrixone.apps.domain.util.XSSUtil).
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public class XSSUtil {

    /** HTML-encodes the characters that can open markup or end an attribute; null stays null. */
    public static String encodeForHTML(Context context, String text) {
        if (text == null) {
            return null;
        }
        StringBuilder encoded = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '&':
                    encoded.append("&amp;");
                    break;
                case '<':
                    encoded.append("&lt;");
                    break;
                case '>':
                    encoded.append("&gt;");
                    break;
                case '"':
                    encoded.append("&quot;");
                    break;
                case '\'':
                    encoded.append("&#x27;");
                    break;
                case '/':
                    encoded.append("&#x2F;");
                    break;
                default:
                    encoded.append(ch);
                    break;
            }
        }
        return encoded.toString();
    }
}
