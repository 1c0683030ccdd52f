/*
 * Shared static helpers for the requirement REST services. They build uncached JSON responses and
 * JSON error bodies, read localized state and type names, read server expressions through
 * parameterized MQL, check the license and the VPLM admin role of the context user, and close a
 * context. No method keeps state between calls; the only shared values are the constants and the
 * logger. The expression readers fall back to an empty string or false when MQL fails, while the
 * license and admin checks pass their errors to the caller.
 */
package com.lanvebex.requirements.rest.util;

import com.lanvebex.platform.ven.apache.commons.net.util.Base64;
import com.matrixone.apps.common.util.ComponentsUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PropertyUtil;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class RequirementUtilities {

    private static final XLogger _log = XLoggerFactory.getXLogger("REQWebServices");
    public static String REQUIREMENT_PROPERTIES     = "emxRequirements";
    public static final String FRAMEWORK_RESOURCE = "emxFrameworkStringResource";
    public static final String ICON_DEFAULT_LOCATION_PATH = "/snresources/images/icons/";
    public static final String ICON_COMMON_IMAGES_LOCATION_PATH = "/common/images/";
    
    /**
     * Returns the builder rather than a Response, so callers can add headers and must call build()
     * themselves; true yields 200 with a JSON media type, false yields 500 with the entity but no
     * media type set.
     */
    public static Response.ResponseBuilder buildResponseWithNoCache(boolean status, String entity){
    	Response.ResponseBuilder rb = null;
    	if(status) {
    		rb = Response.ok(entity, MediaType.APPLICATION_JSON);
    	} else {
    		rb = Response.serverError().entity(entity);
    	}
    	rb.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
    	rb.header("Pragma", "no-cache");
    	rb.expires(new Date(0));
    	return rb;
    }
    

    /**
     * True whenever ADL_ODT_IN is defined in the process environment, whatever its value.
     */
    public static boolean isODT() {
        boolean isODT = false;
        if (System.getenv("ADL_ODT_IN") != null) {
           isODT = true;
        }
        return isODT;   
    }  
    /**
     * Check if TRM is licensed.
     * @param context The ematrix context.
     * @throws MatrixException If not licensed.
     */
    public static void checkLicenseRequirements ( Context context ) throws MatrixException
    {
        ComponentsUtil.checkLicenseReserved (context, "ENO_RNM_TP");
    }

    /**
     * Builds the framework resource key for a policy state and reads it in the given language; on
     * any exception, including a null policy or a null language passed to new Locale, the
     * untranslated state name is returned.
     */
    public static String getStateNls(Context context,String policy,String state,String language){
        String stateFormat = state;
        String key = "";

        try{
            // Only the policy has its spaces replaced, so policy "Requirement Policy" with state
            // "In Work" gives the key emxFramework.State.Requirement_Policy.In Work.
            policy = policy.replaceAll(" ","_");
            key = "emxFramework.State." + policy + "."+ state;
            stateFormat = EnoviaResourceBundle.getProperty(context, FRAMEWORK_RESOURCE, new Locale(language), key);



        }catch(Exception e){
            e.printStackTrace();
        }

        return stateFormat;
    }

    /**
     * A null language falls back to the context locale; if the lookup throws, the raw type name is
     * returned instead of the empty default.
     */
    public static String getTypeNls(Context context,String type,String language){
        String typeNls ="";


        try {
            String languageCode = context.getLocale().toString();
            if(language != null){
                // Going through Locale normalises the code, so "EN" becomes "en".
                languageCode = new Locale(language).toString();
            }
            typeNls = EnoviaResourceBundle.getTypeI18NString(context, type, languageCode);
        }catch(Exception e){
            e.printStackTrace();
            typeNls = type;
        }


        return typeNls;
    }    
    
    /**
     * Accepts null, and a failed shutdown is only logged as a warning, so this cleanup step never
     * throws.
     */
    public static void shutdownContext(Context context) {
        try {
            if (context != null) {
                context.shutdown();
            }
        } catch (MatrixException e) {
            _log.warn("RequirementUtilities - shutdownContext - MatrixException : {}", e.getMessage());
        }
    }
    
    /**
     * Returns the value of the TRM_TRC_URL expression, or an empty string if the MQL call fails
     * for any reason.
     */
    public static String getTRCServerURL(Context context) {

        String trcServerUrl = "";

        try {
            //mql print expression TRM_TRC_URL select value dump
            String mql = "print expression $1 select $2 dump";
            trcServerUrl = MqlUtil.mqlCommand(context,mql,new String[] {"TRM_TRC_URL", "value"});
        } catch (Exception e) {
            trcServerUrl = "";
        }
        return trcServerUrl;
    }

    public static boolean getTRCIntegrationEnabled(Context context) {
        boolean enabled = false;

        try {
            //mql print expression TRM_TRC_Enabled select value dump
            String mql = "print expression $1 select $2 dump";
            String val = MqlUtil.mqlCommand(context,mql,new String[] {"TRM_TRC_Enabled", "value"});
            // Only a case-insensitive "true" enables the integration; any other output, including
            // empty or null, leaves it disabled.
            enabled = "true".equalsIgnoreCase(val);
        } catch (Exception e) {
            enabled = false;
        }
        return enabled;
    } 
    
    /**
     * The decoded bytes become a String in the platform default charset.
     */
    public static String base64Decode(String s) throws Exception{
        byte[] decodedBytes = Base64.decodeBase64(s);
        return new String(decodedBytes);
    }    

    /**
     * Tells whether the context user holds the VPLM admin role through either kind of assignment;
     * a null or empty user throws rather than returning false.
     */
    public static boolean isAdminContext(Context context) throws Exception{
        String user = context.getUser();
        _log.debug("RequirementUtilities - isAdminContext - user: {}, org: {}, project: {}", user);
        boolean isAdmin = false;

        if(user != null && !user.isEmpty()){

            List<String> selectablesList = new ArrayList<String>();
            selectablesList.add(user);
            
            String vPLMAdminRoleSymName = PropertyUtil.getSchemaProperty(context,"role_VPLMAdmin");
            // The .*.* wildcards let the ctx:: pattern match any values in the two positions after
            // the role name; this selectable checks role assignments and the next one checks plain
            // assignments.
            String vselectable1 = "assignment.roleassignment[ctx::"+ vPLMAdminRoleSymName + ".*.*]";
            selectablesList.add(vselectable1);

       
            String vselectable2 = "assignment[ctx::"+ vPLMAdminRoleSymName + ".*.*]";
            selectablesList.add(vselectable2);


            // With three entries (user and two selectables) the loop appends $2 and $3, giving
            // "print person $1 select $2 $3 dump $4"; the comma added after the loop becomes $4,
            // the dump separator.
            StringBuilder  command= new StringBuilder();
            command.append ("print person $1 select");
            for(int i=2;i<selectablesList.size()+1;i++){
                command.append(" $" + i);
            }
            command.append(" dump $" + (selectablesList.size()+1));
            selectablesList.add(",");

   
            _log.debug("RequirementUtilities - isAdminContext - selectablesList is : {}",selectablesList);
            String mql = command.toString();
            _log.debug("RequirementUtilities - isAdminContext - command is : {}",mql);
            String result = MqlUtil.mqlCommand(context, mql, true,selectablesList);
            _log.debug("RequirementUtilities - isAdminContext - output is : {}",result);
            // A TRUE anywhere in the comma-separated output is enough, so a match on either
            // selectable makes the user an admin.
            if(result.indexOf("TRUE") != -1){
                isAdmin = true;
            }else{
                isAdmin = false;
            }

        }else{
            throw new Exception("RequirementUtilities - isAdminContext - Invalid arguments");
        }
    
        return isAdmin;
    }

	/**
	 * Generates a JSON message string to pass to the client.
	 * 
	 * @param status -
	 *            Status of the message
	 * @param message -
	 *            Message to pass; null gives an empty message.
	 * @return string - String containing message formated for JSON.
	 */
	public static String generateErrorMessage(String status, String message) {
		// The status must not be null, since JsonObjectBuilder.add rejects null values; only the
		// message gets a default.
		JsonObjectBuilder jsonObjBuilder = Json.createObjectBuilder();
		jsonObjBuilder.add("status", status);
		jsonObjBuilder.add("message", message == null ? "" : message);
		return jsonObjBuilder.build().toString();
	}    
}
