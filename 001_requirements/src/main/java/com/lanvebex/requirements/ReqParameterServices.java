/*
 * Builds the JSON a tree grid needs to show one parameter: dimension and unit with localized
 * names, current value, list of offered values, and range bounds with inclusive flags.
 * getParameterValues loads the parameter once and passes it to the public helpers. Each helper
 * catches its own exceptions and returns a default ("", "true" or null), so one failed read leaves
 * a default in its JSON field instead of aborting the build. deletePlmParameter works from a
 * relationship id rather than a parameter id.
 */
package com.lanvebex.requirements;

import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;
import com.lanvebex.parameter_interfaces.IPlmParameter;
import com.lanvebex.parameter_interfaces.IPlmParameterDisplay;
import com.lanvebex.parameter_interfaces.PLMParm_RangeStatus;
import com.lanvebex.parameter_interfaces.ParameterInterfacesServices;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import matrix.db.Context;

public class ReqParameterServices {
    /**
     * Suffix stripped from dimension type names in getDimensionNLS, so "RealParameter" becomes
     * "Real".
     */
    public static final String PARAMETER = "Parameter";
    public static final String PARAMETER_PROPERTIES = "emxParameter";
    /**
     * Resource bundle used for every dimension and attribute-type display name.
     */
    public static final String PARAMETER_RESOURCE = "emxFrameworkStringResource";


    /**
     * The id must be an existing relationship id; the parameter deleted is the object at its "to"
     * end, taken from the pair returned by getRelExtents.
     */
    public static void deletePlmParameter(Context context, String id) throws Exception{
        Objects.requireNonNull(context);
        ReqCodeHelpers.requireNonNullAndNonEmpty(id);
        Map.Entry<String, String> extent = ReqM1ConnectionHelpers.getRelExtents(context, id);
        IPlmParameter parameter = ParameterInterfacesServices.getParameterById(context, extent.getValue());
        parameter.delete(context);
    }
    /**
     * Return the parameter information to build treegrid :
     * - "dimension" value and display name
     * - "unit" value and display name
     * - "value"
     * - "values"
     * - "minvalue", "mininclus", "maxvalue", "maxinclus"
     * @param context
     * @param id
     * @return
     * @throws Exception 
     */
    public static JsonObject getParameterValues(Context context, String id) throws Exception{
        // A null or empty id is rejected with a plain Exception carrying no message.
        if (null==id || id.isEmpty()){
            throw new Exception();
        }
        JsonObjectBuilder jsonObj = Json.createObjectBuilder();
        IPlmParameter  parameter = ParameterInterfacesServices.getParameterById(context, id);
        IKweType dimensionType = parameter.getDimension(context);
        JsonObjectBuilder dimension = Json.createObjectBuilder();
        dimension.add("value",dimensionType.getName());
        dimension.add("displayName", getDimensionNLS(context, dimensionType.getName()));
        jsonObj.add("dimension", dimension.build());
        JsonObjectBuilder unit = Json.createObjectBuilder();
        String unitValue = "";
        String unitDisplayName = "";
        // Without a display unit, both unit fields are sent as empty strings rather than being
        // left out.
        if (null != parameter.getDisplayUnit(context)){
        	unitValue = parameter.getDisplayUnit(context).getName();
    	    unitDisplayName = parameter.getDisplayUnit(context).getNLSName(context);
        }
        unit.add("value", unitValue);
	    unit.add("displayName", unitDisplayName);
        jsonObj.add("unit", unit.build());
        String value = getValue(context, parameter);
        IKweList values = getValues(context, parameter);
        JsonArrayBuilder jsonListValues = Json.createArrayBuilder();
    	// A null list from getValues is treated the same as an empty one, giving an empty "values"
    	// array.
    	if (null != values && values.GetSize() > 0){
            // The list is read with indices 1 to GetSize inclusive; for a size of 3 the items read
            // are 1, 2 and 3.
            for (int i = 1;i < values.GetSize() + 1; i++){
                JsonObjectBuilder jsonValueObj = Json.createObjectBuilder();
                IKweValue valInList = values.GetItem(i);
                // Null items still produce an entry with empty strings, so the array keeps the
                // list's length and order.
                if (!valInList.isNull()){
                    jsonValueObj.add("value", valInList.asString());
                    jsonValueObj.add("displayName", valInList.asString());
                }else{
                    jsonValueObj.add("value", "");
                    jsonValueObj.add("displayName", "");
                }
                jsonListValues.add(jsonValueObj.build());
            }
        }               
        jsonObj.add("value", value);
        jsonObj.add("values", jsonListValues.build());
        String minValue = "";
        String minValueInclusive = "true";
        String maxValue = "";
        String maxValueInclusive = "true";
        // Boolean and string dimensions have no range, so their bounds stay empty and both
        // inclusive flags stay "true".
        if (!dimensionType.isaKindOf("BooleanParameter") && !dimensionType.isaKindOf("StringParameter")){
            minValue = getMinValue(context,parameter);
            minValueInclusive = getMinInclusiveStatus(context, parameter);
            maxValue = getMaxValue(context,parameter);
            maxValueInclusive = getMaxInclusiveStatus(context, parameter);
        }
        jsonObj.add("minvalue", minValue);
        jsonObj.add("mininclus", minValueInclusive);
        jsonObj.add("maxvalue", maxValue);
        jsonObj.add("maxinclus", maxValueInclusive);
        return jsonObj.build();
    }  

    /**
     * Starts from an empty List value from the dictionary; SIMPLE valuation replaces it with the
     * authorized values, MULTI with the multi values, and any other valuation type returns the
     * empty list. Any failure returns null.
     */
    public static IKweList getValues(Context context, IPlmParameter param){
        IKweList values = null;
        try {
            IKweDictionary dictionary = KweInterfacesServices.getKweDictionary(); 
            IPlmParameter.PLMParm_ValuationType valuationType =  param.getValuationType(context);
            IPlmParameterDisplay paramDisplay = (IPlmParameterDisplay) param;
            values = (IKweList) dictionary.findType(context, "List").createValue(context, null).instanceValue();
            if (valuationType == IPlmParameter.PLMParm_ValuationType.SIMPLE){
                values = paramDisplay.getAuthorizedValuesForDisplay(context);
            }
            else if (valuationType == IPlmParameter.PLMParm_ValuationType.MULTI){
                values = paramDisplay.getMultiValuesForDisplay(context);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            values = null;
        }
        return values;
    }

    /**
     * Only SIMPLE valuation yields a single value; for other valuation types the result is "", and
     * multi-valued parameters expose their values through getValues instead.
     */
    public static String getValue(Context context, IPlmParameter param){
        String result = "";
        try {
            IPlmParameter.PLMParm_ValuationType valuationType = param.getValuationType(context);
            if (valuationType == IPlmParameter.PLMParm_ValuationType.SIMPLE){
                IPlmParameterDisplay paramDisplay = (IPlmParameterDisplay) param;
                IKweValue value = paramDisplay.getValueForDisplay(context);
                result = (value.isNull()? "" : value.asString());
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Any status other than INCLUSIVE gives "false", including UNDEFINED; "true" is returned only
     * when the status itself cannot be read.
     */
    public static String getMinInclusiveStatus(Context context, IPlmParameter param) {
        String result = "true";
        try {
            result = (param.getMinStatus(context) == PLMParm_RangeStatus.INCLUSIVE? "true" : "false");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    public static String getMaxInclusiveStatus(Context context, IPlmParameter param) {
        String result = "true";
        try {
            result =  (param.getMaxStatus(context) == PLMParm_RangeStatus.INCLUSIVE? "true" : "false");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The bound is read only when the minimum status is defined; an undefined bound gives "".
     */
    public static String getMinValue(Context context, IPlmParameter param) {
        String result = "";
        try {
            if (param.getMinStatus(context) != PLMParm_RangeStatus.UNDEFINED) {
                IPlmParameterDisplay paramDisplay = (IPlmParameterDisplay) param;
                result = String.valueOf(paramDisplay.getMinValueForDisplay(context));
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same rule as getMinValue, applied to the maximum status and bound.
     */
    public static String getMaxValue(Context context, IPlmParameter param) {
        String result = "";
        try {
            if (param.getMaxStatus(context) != PLMParm_RangeStatus.UNDEFINED) {
                IPlmParameterDisplay paramDisplay = (IPlmParameterDisplay) param;
                result = String.valueOf(paramDisplay.getMaxValueForDisplay(context));
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Looks up a localized name for a dimension type, falling back to its lower-cased name when
     * the lookup fails.
     */
    public static String getDimensionNLS(Context context,String dimension) {
    	String result = "";
		try {
			String language = context.getSession().getLanguage();
			// replace removes every occurrence of the suffix, not only a trailing one.
			dimension = dimension.replace(PARAMETER, "");
			
			// The four basic types use attribute-type keys, e.g. "Real" reads
			// emxFramework.Attribute.Type.real; every other dimension reads
			// emxFramework.Dimension.DSDim_ followed by the stripped name.
			if (dimension.equals("String") || dimension.equals("Boolean") || dimension.equals("Real") || dimension.equals("Integer")){ // Attribute type
				String tmp = EnoviaResourceBundle.getProperty(context, PARAMETER_RESOURCE, new Locale(language),
							"emxFramework.Attribute.Type." + dimension.toLowerCase());
				// The first letter of the looked-up label is capitalized.
				String firstLetter = tmp.substring(0, 1).toUpperCase();
				result = tmp.replaceFirst(tmp.substring(0, 1), firstLetter);
			}else{
				result = EnoviaResourceBundle.getProperty(context, PARAMETER_RESOURCE, new Locale(language),
						"emxFramework.Dimension.DSDim_"+dimension);
			}
		} catch (Exception e) {
			// If the failure came after the suffix was removed, the fallback is the stripped name;
			// e.g. "LengthParameter" gives "length".
			result = dimension.toLowerCase();
			System.out.println("ReqParameterServices.getDimensionNLS - exception"+e.getMessage());
		}
		return result;
	}
}
