// Stand-in for the platform's MQL procedure identifier (com.lanvebex.i3dx.mql.ProcId).
package com.lanvebex.i3dx.mql;

public class ProcId {

    public final String name;
    public final String version;

    public ProcId(String name, String version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public String toString() {
        return name + " " + version;
    }
}
