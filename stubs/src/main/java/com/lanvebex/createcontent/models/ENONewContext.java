// Stand-in for the platform's creation-panel context (com.lanvebex.createcontent.models.ENONewContext).
package com.lanvebex.createcontent.models;

import matrix.db.Context;

public class ENONewContext {
    private final Context context;

    public ENONewContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
