// Stand-in for the platform's change-log identifier of an object or relationship (com.lanvebex.i3dx.PLM_ID).
package com.lanvebex.i3dx;

public class PLM_ID {

    public final String type;
    public final String pid;
    public final String lid;
    public final String mid;

    public PLM_ID(String type, String pid, String lid, String mid) {
        this.type = type;
        this.pid = pid;
        this.lid = lid;
        this.mid = mid;
    }

    @Override
    public String toString() {
        return type + "/" + pid;
    }
}
