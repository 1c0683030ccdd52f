// Stand-in for the platform's knowledge services (com.lanvebex.knowledge_itfs.KweInterfacesServices).
package com.lanvebex.knowledge_itfs;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

/** Knowledge types are named (a dimension, a unit, "List"); a List value holds string values. */
public class KweInterfacesServices {

    /** The dictionary: every type name is a type. */
    public static IKweDictionary getKweDictionary() {
        return (context, typeName) -> new KweType(typeName);
    }

    /** A type by name; its kind is itself only. */
    public static final class KweType implements IKweType {
        private final String name;

        public KweType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getNLSName(Context context) {
            return name;
        }

        public boolean isaKindOf(String typeName) {
            return name.equals(typeName);
        }

        /** A List type makes an empty list value; any other type the value given. */
        public IKweValue createValue(Context context, Object initialValue) {
            if ("List".equals(name)) {
                return new KweValue(new KweList(new ArrayList<>()));
            }
            return new KweValue(initialValue);
        }
    }

    /** A value; null or "" is the null value. */
    public static final class KweValue implements IKweValue {
        private final Object value;

        public KweValue(Object value) {
            this.value = value;
        }

        public boolean isNull() {
            return value == null || "".equals(value);
        }

        public String asString() {
            if (value == null) {
                return "";
            }
            return value.toString();
        }

        public Object instanceValue() {
            return value;
        }
    }

    /** A list of values, indexed from 1. */
    public static final class KweList implements IKweList {
        private final List<IKweValue> items;

        public KweList(List<IKweValue> items) {
            this.items = items;
        }

        /** A list holding the strings as values. */
        public static KweList of(List<String> values) {
            List<IKweValue> items = new ArrayList<>();
            for (String value : values) {
                items.add(new KweValue(value));
            }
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
