// Stand-in for the platform's list of select maps (com.matrixone.apps.domain.util.MapList), with the structure sort.
package com.matrixone.apps.domain.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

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
        String[] sortKeys = keys.split(Pattern.quote(keySeparator));
        String[] sortTypes = types.split(Pattern.quote(typeSeparator));
        Node top = new Node(null);
        List<Node> stack = new ArrayList<>();
        for (Object item : this) {
            Map row = (Map) item;
            int level = level(row);
            Node node = new Node(row);
            while (!stack.isEmpty() && level(stack.get(stack.size() - 1).row) >= level) {
                stack.remove(stack.size() - 1);
            }
            Node parent = top;
            if (!stack.isEmpty()) {
                parent = stack.get(stack.size() - 1);
            }
            parent.children.add(node);
            stack.add(node);
        }
        clear();
        flatten(top, sortKeys, sortTypes);
    }

    private void flatten(Node node, String[] sortKeys, String[] sortTypes) {
        node.children.sort((first, second) -> compareRows(first.row, second.row, sortKeys, sortTypes));
        for (Node child : node.children) {
            add(child.row);
            flatten(child, sortKeys, sortTypes);
        }
    }

    /** Compares two rows key by key; a key without a type is compared as a string. */
    private static int compareRows(Map first, Map second, String[] sortKeys, String[] sortTypes) {
        for (int i = 0; i < sortKeys.length; i++) {
            String key = sortKeys[i].trim();
            String type = "string";
            if (i < sortTypes.length) {
                type = sortTypes[i].trim();
            }
            int result = compare(first.get(key), second.get(key), type);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static int level(Map row) {
        Object level = row.get("level");
        if (level == null) {
            return 1;
        }
        return Integer.parseInt(level.toString());
    }

    private static int compare(Object first, Object second, String type) {
        if (first == null && second == null) {
            return 0;
        }
        if (first == null) {
            return -1;
        }
        if (second == null) {
            return 1;
        }
        String firstText = first.toString();
        String secondText = second.toString();
        if ("real".equals(type)) {
            try {
                return Double.compare(Double.parseDouble(firstText), Double.parseDouble(secondText));
            } catch (NumberFormatException e) {
                return firstText.compareTo(secondText);
            }
        }
        return firstText.compareTo(secondText);
    }

    private static final class Node {
        final Map row;
        final List<Node> children = new ArrayList<>();

        Node(Map row) {
            this.row = row;
        }
    }
}
