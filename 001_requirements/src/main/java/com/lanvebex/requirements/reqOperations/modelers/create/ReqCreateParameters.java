package com.lanvebex.requirements.reqOperations.modelers.create;

import com.lanvebex.requirements.ReqSchemaUtil;
import com.lanvebex.requirements.ReqServices;
import com.lanvebex.requirements.util.ReqUtilities;
import com.matrixone.apps.domain.DomainObject;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import matrix.db.Context;

/**
 * This class defines the parameters to be used to create an object.
 *
 */
public final class ReqCreateParameters {
    //internal object name to be used
    public String name = null;
    //internal vault to be used
    public String vault = null;
    //internal policy to be used
    public String policy = null;
    //internal revision to be used
    public String revision = null;
    //internal type to be used
    public String type = null;

    public List<Object> getModifiedAttributes() {
        return this.attributeList;
    }

    /**
     * A null array leaves attributeList null.
     */
    private void setModifiedAttributes(JsonArray array) {
        if (Objects.isNull(array)) {
            return;
        }
        
        this.attributeList = toList(array);
    }

    /**
     * Each value is read with getString, so a non-string JSON value makes this throw.
     */
    private Map<String,String> toMap(JsonObject jsonObject) {
        Map<String,String> map = new HashMap<>();
        
        for (String k: jsonObject.keySet()) {
            map.put(k, jsonObject.getString(k));
        }
        
        return map;
    }

    /**
     * JSON objects become Map<String,String>; any other element is kept as its JSON value.
     */
    private List<Object> toList(JsonArray array) {
        List<Object> list = new ArrayList<>();
        
        for (int i = 0; i < array.size(); i++) {
            Object o = array.get(i);
            
            if (o instanceof JsonObject) {
                o = toMap((JsonObject) o);
            }
            
            list.add(o);
        }
        
        return list;
    }
    
    public List<Object> attributeList = null;

    /**
     * A central constructor to be used to create a set of initial parameters to create an object.
     * This constructor requires that the user specify the type of the object to be created. Other parameters
     * such as vault, policy and revision will take default values
     * 
     */
    public ReqCreateParameters(Context context, String type) throws Exception {
        Objects.requireNonNull(context);
        Objects.requireNonNull(type);

    	
        // type is already non-null, but a value rejected by isA leaves this.type null, and the
        // policy is then looked up for a null type.
        if(ReqUtilities.isA(type))
    	    this.type = type;
        
        this.vault = context.getVault().getName();
        
        // Policy must be set before the revision, because the default revision comes from the
        // policy.
        this.setPolicy(context, this.type);
        
        // With no policy the revision stays null.
        if (ReqUtilities.isA(this.policy)) {
            this.revision = ReqUtilities.getDefaultRevision(context, this.policy);
        }
    }

    /**
     * A central constructor to be used to create a set of initial parameters to create an object.
     * This constructor requires that the user specify the type of the object to be created. Other parameters
     * such as vault, policy and revision will take default values; attributes are read from the JSON object
     * 
     */
    public ReqCreateParameters(Context context, String type, JsonObject jsonObject) throws Exception {
        Objects.requireNonNull(context);
        Objects.requireNonNull(type);

        if (ReqUtilities.isA(type))
    	    this.type = type;
        
        this.vault = context.getVault().getName();
        
        setPolicy(context, this.type);
        
        if (ReqUtilities.isA(this.policy)) {
            this.revision = ReqUtilities.getDefaultRevision(context, this.policy);
        }
        
        // An absent or JSON-null "attributes" entry leaves attributeList null. jsonObject itself
        // is used without a null check.
        if (jsonObject.containsKey("attributes") && !jsonObject.isNull("attributes")) {
            setModifiedAttributes(jsonObject.getJsonArray("attributes"));
        }
    }
    
    /**
     * This method will set the policy value according to the input type.
     * 
     * @param context
     * @param type
     * @throws Exception
     */
    private void setPolicy(final Context context, final String type) throws Exception {
        // A non-empty custom default policy is resolved through the schema; otherwise the platform
        // default policy for the type is used.
        String customDefaultPolicy = ReqServices.getCustomDefaultPolicy(context, type);
        if (null != customDefaultPolicy && !customDefaultPolicy.isEmpty()) {
            this.policy = ReqSchemaUtil.getSchemaProperty(context, customDefaultPolicy);
        } else {
            this.policy = new DomainObject().getDefaultPolicy(context, type);
        }
    }
    
    /**
     * This method will return the object's revision value
     * 
     * @return
     */
    public String getRevision() {
        return this.revision;
    }

    /**
     * This method will return the object's type value
     * 
     * @return
     */
    public String getType() {
        return this.type;
    }

    /**
     * This method will return the object's name value
     * 
     * @return
     */
    public String getName() {
        return this.name;
    }

    /**
     * This method will return the policy name value
     * 
     * @return
     */
    public String getPolicy() {
        return this.policy;
    }

    /**
     * This method will return the vault name value
     * 
     * @return
     */
    public String getVault() {
        return this.vault;
    }

    /**
     * This method allow to define the object's name value to be used.
     *  
     * @param value
     */
    public void setName(String value) {
        // Values rejected by isA are ignored and the earlier name is kept.
        if (ReqUtilities.isA(value)) {
            this.name = value;
        }
    }
}
