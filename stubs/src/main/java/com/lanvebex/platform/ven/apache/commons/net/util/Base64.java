// Stand-in for the platform's bundled Base64 codec (com.lanvebex.platform.ven.apache.commons.net.util.Base64).
package com.lanvebex.platform.ven.apache.commons.net.util;

public class Base64 {

    /** Decodes base64 text (line breaks and other MIME line wrapping allowed) with java.util.Base64. */
    public static byte[] decodeBase64(String text) {
        // Throws IllegalArgumentException on malformed padding, unlike Apache Commons Net, whose
        // decodeBase64 decodes leniently without throwing.
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
