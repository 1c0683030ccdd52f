// Stand-in for the platform's service discovery (com.lanvebex.platform.restServices.DiscoveryServices).
package com.lanvebex.platform.restServices;

import java.util.Map;
import java.util.WeakHashMap;

import matrix.db.Context;

/** The public URL of the server a context was signed in through (scheme://host:port/webapp). */
public class DiscoveryServices {

    private static final Map<Context, String> PUBLIC_URLS = new WeakHashMap<>();

    static synchronized void register(Context context, String publicUrl) {
        PUBLIC_URLS.put(context, publicUrl);
    }

    /** The URL recorded at sign-in; "" for a context that did not come through a request. */
    public static synchronized String getPublicURL(Context context) {
        return PUBLIC_URLS.getOrDefault(context, "");
    }
}
