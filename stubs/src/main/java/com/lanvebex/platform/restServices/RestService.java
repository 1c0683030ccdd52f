// Stand-in for the platform's REST sign-in base (com.lanvebex.platform.restServices.RestService).
package com.lanvebex.platform.restServices;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.NotAuthorizedException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Sign-in: the user named in an HTTP Basic Authorization header (the password is not checked).
 * Without such a header there is no context: NotAuthorizedException (401 when it reaches the container).
 */
public class RestService {

    /** The context of the user named in the request's Basic header; the flag is not used. */
    public Context getAuthenticatedContext(HttpServletRequest request, boolean unused) {
        String header = request.getHeader("Authorization");
        String user = null;
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                byte[] credentials = Base64.getDecoder().decode(header.substring(6).trim());
                String pair = new String(credentials, StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                if (colon < 0) {
                    user = pair;
                } else {
                    user = pair.substring(0, colon);
                }
            } catch (IllegalArgumentException e) {
                user = null;
            }
        }
        if (user == null || user.isEmpty()) {
            throw new NotAuthorizedException("No user signed in: send an HTTP Basic Authorization header", "Basic realm=\"trm\"");
        }
        Context context = new Context(user);
        String language = request.getHeader("Accept-Language");
        if (language != null && !language.isBlank()) {
            context.setLocale(Locale.forLanguageTag(language.split("[,;]")[0].trim()));
        }
        String base = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
        DiscoveryServices.register(context, base);
        return context;
    }

    /** The context of the signed-in user, as getAuthenticatedContext. */
    public Context authenticate(HttpServletRequest request) throws MatrixException {
        return getAuthenticatedContext(request, false);
    }
}
