// Stand-in for the platform's change-log event (com.lanvebex.i3dx.lwc.LWCEvent).
package com.lanvebex.i3dx.lwc;

import com.lanvebex.i3dx.PLM_ID;

public class LWCEvent {

    public final PLM_ID id;
    public final String operation;
    public PLM_ID owner;
    public PLM_ID instanceOf;
    public PLM_ID derivedFrom;

    public LWCEvent(String pid, String lid, String mid, String type, boolean relationship, String operation, String facet) {
        this.id = new PLM_ID(type, pid, lid, mid);
        this.operation = operation;
    }

    public LWCEvent(String pid, boolean relationship, String operation, String facet) {
        this(pid, null, null, null, relationship, operation, facet);
    }

    public void setOwner(String pid, String lid, String mid, String type) {
        owner = new PLM_ID(type, pid, lid, mid);
    }

    public void setOwnerId(String pid) {
        owner = new PLM_ID(null, pid, null, null);
    }

    public void setInstanceOf(String pid, String lid, String mid, String type) {
        instanceOf = new PLM_ID(type, pid, lid, mid);
    }

    public void setInstanceOf(String pid) {
        instanceOf = new PLM_ID(null, pid, null, null);
    }

    public void setDerivedFrom(String pid, String lid, String mid, String type) {
        derivedFrom = new PLM_ID(type, pid, lid, mid);
    }

    public void setDerivedFromId(String pid) {
        derivedFrom = new PLM_ID(null, pid, null, null);
    }

    @Override
    public String toString() {
        String text = operation + " " + id;
        if (owner != null) {
            text += " owner " + owner;
        }
        if (instanceOf != null) {
            text += " instanceOf " + instanceOf;
        }
        return text;
    }
}
