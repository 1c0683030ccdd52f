// Stand-in for the platform's version of an object in its version graph (com.lanvebex.enovia.versioning.util.ENOVersioningVersion).
package com.lanvebex.enovia.versioning.util;

import matrix.db.Store;

public class ENOVersioningVersion {

    private final Store.Obj obj;

    public ENOVersioningVersion(Store.Obj obj) {
        this.obj = obj;
    }

    public String getPhysicalId() {
        return obj.physicalid();
    }

    public String getDisplayName() {
        return obj.name() + " " + obj.revision();
    }

    public String getType() {
        return obj.type();
    }

    public String getVersionId() {
        return obj.versionid();
    }
}
