// Stand-in for the platform's application connection (com.matrixone.apps.domain.DomainRelationship), over the in-memory store.
package com.matrixone.apps.domain;

import com.matrixone.apps.domain.util.FrameworkException;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.db.Relationship;
import matrix.db.RelationshipType;
import matrix.db.Store;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class DomainRelationship extends Relationship implements DomainConstants {

    public DomainRelationship(String id) {
        super(id);
    }

    public static DomainRelationship newInstance(Context context, String id) throws FrameworkException {
        return new DomainRelationship(id);
    }

    // ---------------------------------------------------------------- connect, disconnect

    /** Connects from -> to; the relationship type's create check trigger may refuse it (its MatrixException passes unchanged). */
    public static DomainRelationship connect(Context context, DomainObject from, String relType, DomainObject to)
            throws MatrixException {
        Store store = Store.get();
        return new DomainRelationship(store.connect(context, relType, store.requireObj(from.getObjectId()),
                store.requireObj(to.getObjectId())).id());
    }

    public static DomainRelationship connect(Context context, DomainObject from, RelationshipType relType, DomainObject to)
            throws MatrixException {
        return connect(context, from, relType.getName(), to);
    }

    /** Removes the connection; the relationship type's delete check trigger may refuse it. */
    public static void disconnect(Context context, String relId) throws MatrixException {
        Store store = Store.get();
        store.disconnect(context, store.requireRel(relId));
    }

    public static void disconnect(Context context, String relId, boolean force) throws MatrixException {
        disconnect(context, relId);
    }

    public static void disconnect(Context context, String[] relIds) throws MatrixException {
        for (String id : relIds) {
            disconnect(context, id);
        }
    }

    // ---------------------------------------------------------------- attributes

    /** Writes an attribute; the relationship type's attribute check trigger may refuse it. */
    public void setAttributeValue(Context context, String attribute, String value) throws MatrixException {
        Store.get().setAttribute(context, required(), attribute, value);
    }

    public void setAttributeValues(Context context, Map<String, String> values) throws MatrixException {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            setAttributeValue(context, entry.getKey(), entry.getValue());
        }
    }

    public Attribute getAttributeValues(Context context, String attribute) throws MatrixException {
        String value = required().attribute(attribute);
        if (value == null) {
            throw new MatrixException("Attribute '" + attribute + "' is not on connection " + required().type());
        }
        return new Attribute(new AttributeType(attribute), value);
    }

    // ---------------------------------------------------------------- read

    /** select -> StringList of its values, for the selects that apply to the connection. */
    public Hashtable getRelationshipData(Context context, StringList selects) throws FrameworkException {
        Store.Rel rel;
        try {
            rel = required();
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
        Hashtable<String, StringList> out = new Hashtable<>();
        for (String select : selects) {
            List<String> values = Store.get().select(context, rel, select);
            if (values != null) {
                out.put(select, new StringList(values));
            }
        }
        return out;
    }
}
