// Stand-in for the platform's creation-panel object proxy (com.lanvebex.createcontent.models.ENONewBOProxy).
package com.lanvebex.createcontent.models;

import java.util.Optional;

/** Holds what the panel collected for the new object (a matrix.db.CreateParameters). */
public class ENONewBOProxy {
    private final Object proxy;

    public ENONewBOProxy(Object proxy) {
        this.proxy = proxy;
    }

    public Optional<Object> getProxy() {
        return Optional.ofNullable(proxy);
    }
}
