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
        Store s = Store.get();
        return new DomainRelationship(s.connect(context, relType, s.requireObj(from.getObjectId()),
                s.requireObj(to.getObjectId())).id());
    }

    public static DomainRelationship connect(Context context, DomainObject from, RelationshipType relType, DomainObject to)
            throws MatrixException {
        return connect(context, from, relType.getName(), to);
    }

    /** Removes the connection; the relationship type's delete check trigger may refuse it. */
    public static void disconnect(Context context, String relId) throws MatrixException {
        Store s = Store.get();
        s.disconnect(context, s.requireRel(relId));
    }

    public static void disconnect(Context context, String relId, boolean force) throws MatrixException {
        disconnect(context, relId);
    }

    public static void disconnect(Context context, String[] relIds) throws MatrixException {
        for (String id : relIds) disconnect(context, id);
    }

    // ---------------------------------------------------------------- attributes

    /** Writes an attribute; the relationship type's attribute check trigger may refuse it. */
    public void setAttributeValue(Context context, String attribute, String value) throws MatrixException {
        Store.get().setAttribute(context, required(), attribute, value);
    }

    public void setAttributeValues(Context context, Map<String, String> values) throws MatrixException {
        for (Map.Entry<String, String> e : values.entrySet()) setAttributeValue(context, e.getKey(), e.getValue());
    }

    public Attribute getAttributeValues(Context context, String attribute) throws MatrixException {
        String v = required().attribute(attribute);
        if (v == null) throw new MatrixException("Attribute '" + attribute + "' is not on connection " + required().type());
        return new Attribute(new AttributeType(attribute), v);
    }

    // ---------------------------------------------------------------- read

    /** select -> StringList of its values, for the selects that apply to the connection. */
    public Hashtable getRelationshipData(Context context, StringList selects) throws FrameworkException {
        Store.Rel r;
        try {
            r = required();
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
        Hashtable<String, StringList> out = new Hashtable<>();
        for (String s : selects) {
            List<String> v = Store.get().select(context, r, s);
            if (v != null) out.put(s, new StringList(v));
        }
        return out;
    }
}
