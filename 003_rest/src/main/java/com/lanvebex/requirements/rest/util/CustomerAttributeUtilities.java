/*
 * Reads one dictionary attribute's metadata and returns it as a single JSON object inside an
 * array. getAttributeInfo collects name, NLS label, type, 6W tag, read-only flag, dimension, unit,
 * default value, authorized values and multi-value flags into a string map.
 * buildAttributeJsonObject then turns that map into JSON keys. The read-only flag comes from
 * isCustoEditableAttribute, which reads the attribute's IPML.CustoUserAccess property through MQL.
 * Any exception inside the main try is printed and turns the whole result into null.
 */
package com.lanvebex.requirements.rest.util;

import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryUnification.implementation.m1.IPLMDictionaryM1Attribute;
import com.matrixone.apps.domain.util.MqlUtil;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.util.MatrixException;

public class CustomerAttributeUtilities {
	private static final String CLASS_NAME = CustomerAttributeUtilities.class.getName();

    /**
     * Returns a one-element array on success, or null after a caught failure, so callers must
     * check for null; exceptions from the constructors before the try propagate instead.
     */
    public static JsonArrayBuilder getAttributeInfo(Context context, AttributeType attributeType, String language) throws Exception {

        IPLMDictionaryM1Attribute AttributeData = new IPLMDictionaryM1Attribute(attributeType);
        IPLMDictionaryPublicFactory lFactory = new IPLMDictionaryPublicFactory();
        lFactory.getDictionary();
        JsonArrayBuilder oResult= Json.createArrayBuilder();

        if(null != AttributeData){
            Map<String,String> valueMap = new HashMap<String,String>();
            try{

                String sAttrType = attributeType.getDataType();

                // The name is trimmed first and then loses one leading dot, e.g. " .Foo" becomes
                // "Foo".
                String sAttributeFullName = AttributeData.getFullName(context).trim();
                if(sAttributeFullName.startsWith("."))
                    sAttributeFullName = sAttributeFullName.substring(1, sAttributeFullName.length());

                String customerAttributeCondition = isCustoEditableAttribute(context, sAttributeFullName);

                String sAttributeSixw = AttributeData.getPropertyValue(context, "IPML.SIXW");
                // For full name "Foo" the fallback tag is "ds6wg:Foo"; a whitespace-only property
                // also counts as missing.
                if(null == sAttributeSixw || "".equals(sAttributeSixw.trim())) {
                	// Fall back to a generated 6W tag when none is defined
                	sAttributeSixw = "ds6wg:"+sAttributeFullName;
                }
                List<String> matchingValues = AttributeData.getAuthorizedValues(context);

                valueMap.put("attrNls", AttributeData.getNLSValue(context, sAttributeFullName));
                valueMap.put("attributeName", AttributeData.getName());
                valueMap.put("attributeType",sAttrType);
                valueMap.put("attributeFullName", sAttributeFullName);
                valueMap.put("isReadOnly", customerAttributeCondition);
                valueMap.put("attributeDimension", AttributeData.getDimension(context));
                valueMap.put("attributePreferredUnit", AttributeData.getPreferredUnit(context));
                valueMap.put("attributeDefaultValue", AttributeData.getDefaultValue(context));
                // Flags are stored as the strings "true" and "false" because the map holds only
                // strings.
                valueMap.put("isMultiValuated",Boolean.toString(AttributeData.isMultiValuated(context)));
                valueMap.put("isMultiline", Boolean.toString(AttributeData.isMultiline(context)));

                // Built as a JSON text in the form {"nls":"value",...}; the client receives it as
                // one string, not as an object.
                JsonObjectBuilder attrAutorizedValues = Json.createObjectBuilder();
                if(matchingValues != null)
                {
                    for (int iter = 0; iter < (matchingValues.size()); iter++)
                    {
                    	// Keys are NLS labels, so two values sharing a label collapse into one
                    	// entry, with the later value replacing the earlier one; a null label
                    	// throws and nulls the whole result.
                    	String nls = AttributeData.getNLSValueForRange(context, matchingValues.get(iter), "");
                        // An empty list gives "{}".
                        attrAutorizedValues.add(nls, matchingValues.get(iter));
                    }

                    // Only set when authorized values exist; buildAttributeJsonObject turns the
                    // missing key into "".
                    valueMap.put("attributeAuthorizedValues", attrAutorizedValues.build().toString());
                }

                valueMap.put("attributeSixw", sAttributeSixw);
                oResult.add(buildAttributeJsonObject(valueMap));
            }catch(Exception e)
            {
                e.printStackTrace();
                oResult = null;
            }

        }
        return oResult;
    }

    /**
     * JsonObjectBuilder.add throws NullPointerException for a null string, so a null NLS label,
     * dimension or preferred unit aborts this call; getAttributeInfo catches that and returns
     * null. Only defaultValue and authorizedValues fall back to "".
     */
    private static JsonObjectBuilder buildAttributeJsonObject(Map<String, String> oMap)
    {
    	JsonObjectBuilder obj = Json.createObjectBuilder();

            String dimensionJSON = oMap.get("attributeDimension");
            String preferredUnitJSON = oMap.get("attributePreferredUnit");
            String authorizedValuesJSON = oMap.get("attributeAuthorizedValues");
            String defaultAttributeJSON = oMap.get("attributeDefaultValue");

            obj.add("attrNls", oMap.get("attrNls"));
            obj.add("attrName", oMap.get("attributeFullName"));
            obj.add("type", oMap.get("attributeType"));
            obj.add("sixWTag", oMap.get("attributeSixw"));
            // isReadOnly is stored as "true" when the attribute is editable, so the JSON flag is
            // its negation.
            obj.add("isReadOnly", !oMap.get("isReadOnly").equals("true"));
            obj.add("dimension", oMap.get("attributeDimension"));
            // dimensionNls carries the same raw dimension string as dimension, and
            // preferredunitNls below carries the raw preferred unit.
            obj.add("dimensionNls", dimensionJSON);
            obj.add("defaultValue", defaultAttributeJSON != null ? defaultAttributeJSON : "");
            obj.add("authorizedValues", authorizedValuesJSON != null ? authorizedValuesJSON : "");
            obj.add("preferredunitNls", preferredUnitJSON);
            // Unlike isReadOnly, these two flags are written as the JSON strings "true" and
            // "false", not as JSON booleans.
            obj.add("isMultiValuated", oMap.get("isMultiValuated"));
            obj.add("isMultiline", oMap.get("isMultiline"));

        return obj;
    }

    /**
     * Returns "true" only when the property value is exactly "ReadWrite"; any other value, or a
     * MatrixException, gives "false". The name and the select expression are passed as the $1 and
     * $2 parameters rather than concatenated into the command.
     */
    public static String isCustoEditableAttribute(Context context,String attrName){
        String result = "false";
        try{
            String sCmd = MqlUtil.mqlCommand(context,"print attribute $1 select $2 dump", new String[]{attrName,"property[IPML.CustoUserAccess].value"});
            if(sCmd.equals("ReadWrite")){
                result ="true";
            }

        }catch (MatrixException e){
           // Treat lookup failures as not editable
        }
        return result;
    }

    private static String getMapKey(Map<String,String> oMap) {

        if(oMap!=null) {
            return oMap.get("attributeSixw");
        }

        return null;
    }
}
