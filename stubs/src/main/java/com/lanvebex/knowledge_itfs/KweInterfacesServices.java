// Stand-in for the platform's knowledge services (com.lanvebex.knowledge_itfs.KweInterfacesServices).
package com.lanvebex.knowledge_itfs;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

/** Knowledge types are named (a dimension, a unit, "List"); a List value holds string values. */
public class KweInterfacesServices {

    public static IKweDictionary getKweDictionary() {
        return (context, typeName) -> new KweType(typeName);
    }

    /** A type by name; its kind is itself only. */
    public record KweType(String name) implements IKweType {
        public String getName() {
            return name;
        }

        public String getNLSName(Context context) {
            return name;
        }

        public boolean isaKindOf(String typeName) {
            return name.equals(typeName);
        }

        public IKweValue createValue(Context context, Object initialValue) {
            if ("List".equals(name)) {
                return new KweValue(new KweList(new ArrayList<>()));
            }
            return new KweValue(initialValue);
        }
    }

    /** A value; null or "" is the null value. */
    public record KweValue(Object value) implements IKweValue {
        public boolean isNull() {
            return value == null || "".equals(value);
        }

        public String asString() {
            return value == null ? "" : value.toString();
        }

        public Object instanceValue() {
            return value;
        }
    }

    public record KweList(List<IKweValue> items) implements IKweList {
        public static KweList of(List<String> values) {
            List<IKweValue> items = new ArrayList<>();
            for (String v : values) items.add(new KweValue(v));
            return new KweList(items);
        }

        public int GetSize() {
            return items.size();
        }

        public IKweValue GetItem(int index) {
            return items.get(index - 1);
        }
    }
}
