// Stand-in for the platform's application business object (com.matrixone.apps.domain.DomainObject), over the in-memory store.
package com.matrixone.apps.domain;

import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.BusinessInterface;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectList;
import matrix.db.Context;
import matrix.db.RelationshipType;
import matrix.db.Schema;
import matrix.db.Store;
import matrix.db.User;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class DomainObject extends BusinessObject implements DomainConstants {

    public DomainObject() {
        super();
    }

    public DomainObject(String id) {
        super(id);
    }

    public DomainObject(BusinessObject object) {
        super(object.getObjectId());
    }

    public static DomainObject newInstance(Context context) {
        return new DomainObject();
    }

    public static DomainObject newInstance(Context context, String id) throws FrameworkException {
        return new DomainObject(id);
    }

    private Store.Obj storedObject() throws FrameworkException {
        try {
            return required();
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }

    public void setId(String id) {
        this.objectId = id == null ? "" : id;
    }

    public String getId(Context context) throws FrameworkException {
        return storedObject().id();
    }

    @Override
    public String getPhysicalId(Context context) throws FrameworkException {
        return storedObject().physicalid();
    }

    public String getType(Context context) throws FrameworkException {
        return storedObject().type();
    }

    public boolean isKindOf(Context context, String type) throws FrameworkException {
        return Schema.get().isKindOf(storedObject().type(), type);
    }

    // ---------------------------------------------------------------- create and change

    /** Creates the object and makes this handle stand for it. */
    public void createObject(Context context, String type, String name, String revision, String policy, String vault)
            throws FrameworkException {
        try {
            this.objectId = Store.get().create(context, type, name, revision, policy, vault).id();
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }

    public String getDefaultPolicy(Context context, String type) throws FrameworkException {
        String policy = Schema.get().defaultPolicy(type);
        if (policy == null) {
            throw new FrameworkException("No policy governs type '" + type + "'");
        }
        return policy;
    }

    public void setName(Context context, String name) throws FrameworkException {
        try {
            Store.get().setBasic(context, storedObject(), "name", name);
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }

    public void setDescription(Context context, String description) throws FrameworkException {
        try {
            Store.get().setBasic(context, storedObject(), "description", description);
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }

    public void setOwner(Context context, String owner) throws FrameworkException {
        try {
            Store.get().setBasic(context, storedObject(), "owner", owner);
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }

    public void addBusinessInterface(Context context, BusinessInterface businessInterface) throws FrameworkException {
        try {
            Store.get().addInterface(context, storedObject(), businessInterface.getName());
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }

    /** Multi-valued values are given joined by \u0007. */
    public void setAttributeValue(Context context, String attribute, String value) throws FrameworkException {
        try {
            Store.get().setAttribute(context, storedObject(), attribute, value);
        } catch (MatrixException e) {
            throw new FrameworkException(e);
        }
    }

    public void setAttributeValues(Context context, AttributeList attributes) throws FrameworkException {
        for (Attribute attribute : attributes) {
            setAttributeValue(context, attribute.getName(), attribute.getValue());
        }
    }

    // ---------------------------------------------------------------- connect

    /** Connects this object (FROM) to the other (TO). */
    public DomainRelationship addToObject(Context context, RelationshipType relType, String toId) throws MatrixException {
        Store store = Store.get();
        return new DomainRelationship(store.connect(context, relType.getName(), required(), store.requireObj(toId)).id());
    }

    /** Connects this object with the other: isFrom true makes the other the FROM end and this object the TO end. */
    public DomainRelationship addRelatedObject(Context context, RelationshipType relType, boolean isFrom, String otherId)
            throws MatrixException {
        Store store = Store.get();
        Store.Obj other = store.requireObj(otherId);
        Store.Rel rel = isFrom ? store.connect(context, relType.getName(), other, required())
                : store.connect(context, relType.getName(), required(), other);
        return new DomainRelationship(rel.id());
    }

    // ---------------------------------------------------------------- read

    /** The value of one select ("" when it has none; several values joined by \u0007). */
    public String getInfo(Context context, String select) throws FrameworkException {
        String value = Store.asString(Store.get().select(context, storedObject(), select));
        return value == null ? "" : value;
    }

    /** select -> String; selects that do not apply to the object are left out. */
    public Map getInfo(Context context, StringList selects) throws FrameworkException {
        Store.Obj object = storedObject();
        Map<String, String> out = new HashMap<>();
        for (String select : selects) {
            String value = Store.asString(Store.get().select(context, object, select));
            if (value != null) {
                out.put(select, value);
            }
        }
        return out;
    }

    /** As getInfo, but the selects also listed in multiValueSelects give a StringList. */
    public Map getInfo(Context context, StringList selects, StringList multiValueSelects) throws FrameworkException {
        Store.Obj object = storedObject();
        Map<String, Object> out = new HashMap<>();
        for (String select : selects) {
            List<String> values = Store.get().select(context, object, select);
            if (values == null) {
                continue;
            }
            out.put(select, multiValueSelects.contains(select) ? new StringList(values) : Store.asString(values));
        }
        return out;
    }

    /** One map of selects per id. */
    public static MapList getInfo(Context context, String[] ids, StringList selects) throws FrameworkException {
        MapList out = new MapList();
        for (String id : ids) {
            out.add(new DomainObject(id).getInfo(context, selects));
        }
        return out;
    }

    public StringList getInfoList(Context context, String select) throws FrameworkException {
        List<String> values = Store.get().select(context, storedObject(), select);
        return values == null ? new StringList() : new StringList(values);
    }

    public String getAttributeValue(Context context, String attribute) throws FrameworkException {
        String value = storedObject().attribute(attribute);
        return value == null ? "" : value;
    }

    /** attribute name -> String, or StringList for a multi-valued attribute. */
    public Map<String, Object> getAttributeMap(Context context) throws FrameworkException {
        Store.Obj object = storedObject();
        Map<String, Object> out = new LinkedHashMap<>();
        for (String attribute : Store.get().attributeNames(object)) {
            Schema.Attr definition = Schema.get().attribute(attribute);
            String value = object.attribute(attribute);
            boolean multiValue = definition != null && definition.multiValue();
            out.put(attribute, multiValue ? new StringList(List.of(value.split(Store.MULTI, -1))) : value);
        }
        return out;
    }

    /** History lines "action - user: U time: DATE TIME AM|PM state: S ...", oldest first. */
    public StringList getHistory(Context context) throws FrameworkException {
        return new StringList(Store.get().history(storedObject()));
    }

    /** All revisions of the major chain, oldest first. */
    public BusinessObjectList getMajorRevisions(Context context) throws FrameworkException {
        BusinessObjectList out = new BusinessObjectList();
        for (Store.Obj revision : Store.get().revisions(storedObject())) {
            out.add(new DomainObject(revision.id()));
        }
        return out;
    }

    /** The owner of the object. */
    public User getProjectOwner(Context context) throws FrameworkException {
        return new User(storedObject().owner());
    }

    // ---------------------------------------------------------------- expand

    public MapList getRelatedObjects(Context context, String relPattern, String typePattern, StringList objectSelects,
                                     StringList relationshipSelects, boolean getTo, boolean getFrom, short recurseToLevel,
                                     String objectWhere, String relationshipWhere) throws FrameworkException {
        return getRelatedObjects(context, relPattern, typePattern, objectSelects, relationshipSelects, getTo, getFrom,
                recurseToLevel, objectWhere, relationshipWhere, 0);
    }

    /**
     * Rows depth-first (root not included): object selects evaluated on the object reached, relationship
     * selects on the connection, plus "level" and "relationship"; recurse 0 expands all levels.
     */
    public MapList getRelatedObjects(Context context, String relPattern, String typePattern, StringList objectSelects,
                                     StringList relationshipSelects, boolean getTo, boolean getFrom, short recurseToLevel,
                                     String objectWhere, String relationshipWhere, int limit) throws FrameworkException {
        Store store = Store.get();
        MapList out = new MapList();
        for (Store.Row row : store.expand(storedObject(), relPattern, typePattern, getTo, getFrom, recurseToLevel)) {
            if (limit > 0 && out.size() >= limit) {
                break;
            }
            Map<String, Object> rowMap = new HashMap<>();
            if (objectSelects != null) {
                for (String sel : objectSelects) {
                    putIfValue(rowMap, sel, store.select(context, row.obj(), sel));
                }
            }
            if (relationshipSelects != null) {
                for (String sel : relationshipSelects) {
                    if (!rowMap.containsKey(sel)) {
                        putIfValue(rowMap, sel, store.select(context, row.rel(), sel));
                    }
                }
            }
            if (objectSelects != null) {
                // as getInfo: an object select with no value (an attribute the type lacks) answers ""
                for (String sel : objectSelects) {
                    rowMap.putIfAbsent(sel, "");
                }
            }
            rowMap.put("level", String.valueOf(row.level()));
            rowMap.put("relationship", row.rel().type());
            out.add(rowMap);
        }
        return out;
    }

    private static void putIfValue(Map<String, Object> map, String key, List<String> values) {
        Object value = Store.asValue(values);
        if (value != null) {
            map.put(key, value);
        }
    }

    public MapList getRelatedObjects(Context context, String relPattern, String typePattern, StringList objectSelects,
                                     StringList relationshipSelects, boolean getTo, boolean getFrom, short recurseToLevel,
                                     String objectWhere, String relationshipWhere, short limit, boolean checkHidden,
                                     boolean preventDuplicates, short pageSize, String includeType, String includeRelationship,
                                     Map includeMap, String relKeyPrefix, String filterExpression) throws FrameworkException {
        return getRelatedObjects(context, relPattern, typePattern, objectSelects, relationshipSelects, getTo, getFrom,
                recurseToLevel, objectWhere, relationshipWhere, (int) limit);
    }
}
