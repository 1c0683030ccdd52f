// Stand-in for the platform's list of select maps (com.matrixone.apps.domain.util.MapList), with the structure sort.
package com.matrixone.apps.domain.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

@SuppressWarnings({"rawtypes", "unchecked"})
public class MapList extends ArrayList {

    public MapList() {
        super();
    }

    /**
     * Sorts the siblings of an expand result (rows in depth-first order with a "level" key) by the keys,
     * each compared as its type (real, else string), keeping every row's subtree under it.
     */
    public void sortStructure(Context context, String keys, String keySeparator, String types, String typeSeparator) {
        String[] ks = keys.split(java.util.regex.Pattern.quote(keySeparator));
        String[] ts = types.split(java.util.regex.Pattern.quote(typeSeparator));
        Comparator<Node> cmp = (a, b) -> 0;
        for (int i = 0; i < ks.length; i++) {
            final String k = ks[i].trim();
            final String t = i < ts.length ? ts[i].trim() : "string";
            cmp = cmp.thenComparing((a, b) -> compare(a.row.get(k), b.row.get(k), t));
        }
        Node top = new Node(null);
        List<Node> stack = new ArrayList<>();
        for (Object o : this) {
            Map row = (Map) o;
            int level = level(row);
            Node n = new Node(row);
            while (!stack.isEmpty() && level(stack.get(stack.size() - 1).row) >= level) stack.remove(stack.size() - 1);
            (stack.isEmpty() ? top : stack.get(stack.size() - 1)).children.add(n);
            stack.add(n);
        }
        clear();
        flatten(top, cmp);
    }

    private void flatten(Node n, Comparator<Node> cmp) {
        n.children.sort(cmp);
        for (Node c : n.children) {
            add(c.row);
            flatten(c, cmp);
        }
    }

    private static int level(Map row) {
        Object l = row.get("level");
        return l == null ? 1 : Integer.parseInt(l.toString());
    }

    private static int compare(Object a, Object b, String type) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        String x = a.toString(), y = b.toString();
        try {
            switch (type) {
                case "real": return Double.compare(Double.parseDouble(x), Double.parseDouble(y));
                default: return x.compareTo(y);
            }
        } catch (NumberFormatException e) {
            return x.compareTo(y);
        }
    }

    private static final class Node {
        final Map row;
        final List<Node> children = new ArrayList<>();

        Node(Map row) {
            this.row = row;
        }
    }
}
