// Stand-in for the platform's object identifier (com.lanvebex.platform.model.Oxid).
package com.lanvebex.platform.model;

/** Physical id and type (business type or relationship type) of a stored object or connection. */
public final class Oxid {
    private final String physicalid;
    private final String type;

    public Oxid(String physicalid, String type) {
        this.physicalid = physicalid;
        this.type = type;
    }

    public String getPhysicalid() {
        return physicalid;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Oxid && ((Oxid) other).physicalid.equals(physicalid);
    }

    @Override
    public int hashCode() {
        return physicalid.hashCode();
    }

    @Override
    public String toString() {
        return type + ":" + physicalid;
    }
}
