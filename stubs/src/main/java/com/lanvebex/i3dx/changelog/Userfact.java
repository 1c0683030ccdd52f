// Stand-in for the platform's change-log user fact (com.lanvebex.i3dx.changelog.Userfact): the facts begun and their events, kept in memory.
package com.lanvebex.i3dx.changelog;

import com.lanvebex.i3dx.PLM_ID;
import com.lanvebex.i3dx.lwc.LWCEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Userfact {

    private static final List<Userfact> LOG = Collections.synchronizedList(new ArrayList<>());

    public final String id;
    public final String name;
    public final String user;
    public final String changeId;
    public final List<LWCEvent> events = new ArrayList<>();
    public boolean ended;
    public boolean merged;

    public Userfact(String id, String name, String description, String user, String changeId) {
        this.id = id;
        this.name = name;
        this.user = user;
        this.changeId = changeId;
        LOG.add(this);
    }

    /** The change log: every user fact begun in this JVM, oldest first. */
    public static List<Userfact> log() {
        synchronized (LOG) {
            return new ArrayList<>(LOG);
        }
    }

    /** The JSON of a relation path move: the old path and the new one, each entry with its from object. */
    public static String marshallRelationPath(List<PLM_ID> path, List<PLM_ID> newPath, List<String> fromPath, List<String> fromNewPath) {
        return "{\"path\":" + toJson(path, fromPath) + ",\"newPath\":" + toJson(newPath, fromNewPath) + "}";
    }

    private static String toJson(List<PLM_ID> ids, List<String> froms) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < ids.size(); i++) {
            PLM_ID id = ids.get(i);
            String from = null;
            if (i < froms.size()) {
                from = froms.get(i);
            }
            if (i > 0) {
                json.append(',');
            }
            json.append("{\"type\":").append(quote(id.type));
            json.append(",\"pid\":").append(quote(id.pid));
            json.append(",\"lid\":").append(quote(id.lid));
            json.append(",\"mid\":").append(quote(id.mid));
            json.append(",\"from\":").append(quote(from)).append('}');
        }
        return json.append(']').toString();
    }

    private static String quote(String text) {
        if (text == null) {
            return "null";
        }
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public String toString() {
        return name + " " + events;
    }
}
