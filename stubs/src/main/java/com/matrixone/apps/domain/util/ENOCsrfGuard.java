// Stand-in for the platform's CSRF guard (com.matrixone.apps.domain.util.ENOCsrfGuard).
package com.matrixone.apps.domain.util;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpSession;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * One token per HTTP session, issued on first request and kept in the session under its name;
 * a request is valid when it names that token and carries its value.
 */
public class ENOCsrfGuard {

    public static final String TOKEN_NAME = "ENO_CSRF_TOKEN";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The guard is always on. */
    public static boolean isCSRFEnabled(Context context) {
        return true;
    }

    /** The token name under "csrfTokenName" and the session's token under that name. */
    public static Map<String, String> getCSRFTokenMap(Context context, HttpSession session) {
        Map<String, String> tokenMap = new HashMap<>();
        tokenMap.put("csrfTokenName", TOKEN_NAME);
        tokenMap.put(TOKEN_NAME, token(session));
        return tokenMap;
    }

    /** The same as getCSRFTokenMap, as a JSON object. */
    public static JsonObject getCSRFTokenJson_New(Context context, HttpSession session) {
        JsonObjectBuilder tokenJson = Json.createObjectBuilder();
        tokenJson.add("csrfTokenName", TOKEN_NAME);
        tokenJson.add(TOKEN_NAME, token(session));
        return tokenJson.build();
    }

    /** Refuses a request that does not name the session's token or carries another value. */
    public static void validateRequest(Context context, HttpSession session, String tokenName, String tokenValue)
            throws MatrixException {
        Object issued = session.getAttribute(TOKEN_NAME);
        if (!TOKEN_NAME.equals(tokenName) || issued == null || !issued.equals(tokenValue)) {
            throw new MatrixException("Invalid CSRF token");
        }
    }

    private static String token(HttpSession session) {
        synchronized (session) {
            Object token = session.getAttribute(TOKEN_NAME);
            if (token == null) {
                byte[] bytes = new byte[16];
                RANDOM.nextBytes(bytes);
                token = HexFormat.of().formatHex(bytes);
                session.setAttribute(TOKEN_NAME, token);
            }
            return (String) token;
        }
    }
}
