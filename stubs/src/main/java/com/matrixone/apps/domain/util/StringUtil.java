// Stand-in for the platform's string helpers (com.matrixone.apps.domain.util.StringUtil).
package com.matrixone.apps.domain.util;

import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import matrix.util.StringList;

public class StringUtil {

    /** Tokens between delimiter characters; empty tokens are dropped. */
    public static StringList split(String text, String delimiters) {
        StringList parts = new StringList();
        StringTokenizer tokens = new StringTokenizer(text, delimiters);
        while (tokens.hasMoreTokens()) {
            parts.add(tokens.nextToken());
        }
        return parts;
    }

    /** Items between occurrences of the whole delimiter string; empty items are kept. */
    public static StringList splitString(String text, String delimiter) {
        return new StringList(Arrays.asList(text.split(Pattern.quote(delimiter), -1)));
    }
}
