/*
 * Holds the object to edit and the list of attribute changes to apply to it. The list is either
 * passed in as is or built from a JSON array. In the built form, each JSON object element becomes
 * a String-to-String map, and every other element is kept as its JSON value.
 */
package com.lanvebex.requirements.reqOperations.modelers.edit;

import com.matrixone.apps.domain.DomainObject;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This class defines the parameters to be used to edit the attributes of an object.
 *
 */
public final class ReqEditParameters {
    public List<Object> getModifiedAttributes() {
        return this.attributeList;
    }

    public DomainObject getObjectToEdit() {
        return this.obj;
    }

    private void setModifiedAttributes(JsonArray array) {
        if (Objects.isNull(array)) {
            return;
        }
        
        this.attributeList = toList(array);
    }

    private Map<String,String> toMap(JsonObject jsonObject) {
        Map<String,String> map = new HashMap<>();
        
        for (String k: jsonObject.keySet()) {
            // getString throws if a member's value is not a JSON string, so each attribute entry
            // must hold only string values.
            map.put(k, jsonObject.getString(k));
        }
        
        return map;
    }

    private List<Object> toList(JsonArray array) {
        List<Object> list = new ArrayList<>();
        
        // Element order is kept, so attributes are applied in the order they appear in the array.
        for (int i = 0; i < array.size(); i++) {
            Object o = array.get(i);
            
            if (o instanceof JsonObject) {
                o = toMap((JsonObject) o);
            }
            
            list.add(o);
        }
        
        return list;
    }
    /**
     * Both fields are public, so callers can replace them after construction.
     */
    public List<Object> attributeList = null;
    public DomainObject obj = null;

    /**
     * A null list leaves attributeList null, and getModifiedAttributes then returns null.
     */
    public ReqEditParameters(DomainObject obj,List<Object> attributeList) {
        Objects.requireNonNull(obj);
        
        if (!Objects.isNull(obj)) {
            this.obj = obj;
        }

        if (!Objects.isNull(attributeList)) {
            this.attributeList = attributeList;
        }
    }

    /**
     * Both arguments are required here. An empty array yields an empty attribute list rather than
     * null.
     */
    public ReqEditParameters(DomainObject obj, JsonArray array) {
        Objects.requireNonNull(obj);
        Objects.requireNonNull(array);

        if (!Objects.isNull(obj)) {
            this.obj = obj;
        }

        if (!Objects.isNull(array)) {
            this.setModifiedAttributes(array);
        }
    }
}
