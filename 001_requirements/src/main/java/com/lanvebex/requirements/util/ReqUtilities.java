/*
 * Static helpers for localized type names, a policy's first revision, the relationship name
 * allowed between two types, navigation connections, string checks and base64 decoding.
 */
package com.lanvebex.requirements.util;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.platform.ven.apache.commons.net.util.Base64;
import com.lanvebex.requirements.ReqSchemaUtil;
import com.lanvebex.requirements.ReqServices;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.JsonObject;

import java.util.Locale;

import matrix.db.Context;
import matrix.db.Policy;
import matrix.util.MatrixException;

public final class ReqUtilities {
	
    /**
     * The context locale is used unless localeStr is given. If the lookup throws, the raw type
     * name is returned.
     */
    public static String getTypeNls(Context context, String type, String localeStr) {
        String nls_type = type;
        try {
            String currentLanguage = context.getLocale().toString();
            if (localeStr != null) {
                Locale locale = new Locale(localeStr);
                currentLanguage = locale.toString();
            }
            nls_type = EnoviaResourceBundle.getTypeI18NString(context, type, currentLanguage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nls_type;
    }
    
    /**
     * Uses the first revision of the major sequence if the policy has one, otherwise the minor
     * sequence. Returns null when the policy has neither, and "" on a MatrixException.
     */
    public static String getDefaultRevision(Context context, String policyName) {
        String firstRevision = null;
        Policy policy = new Policy(policyName);
        try {
            policy.open(context);
            if (policy.hasMajorSequence(context)) {
                firstRevision = policy.getFirstInMajorSequence(context);
            } else if (policy.hasSequence(context)) {
                firstRevision = policy.getFirstInMinorSequence(context);
            }
            policy.close(context);
        } catch (MatrixException e) {
            return "";
        }
        return firstRevision;
    }

    /**
     * Both types are reduced to their kind-of names. The relationship pattern maps the from kind
     * to an object whose key for the to kind holds the relationship name.
     */
    public static String getRelationship(Context context, String fromType, String toType) throws Exception {
    	String fromKindOf = ReqServices.getkindof(context,fromType);
    	String toKindOf = ReqServices.getkindof(context,toType);
        JsonObject oJson = ReqSchemaUtil.getRelationshipPattern(context).getJsonObject(fromKindOf);
        return oJson.getString(toKindOf);
      }
    
    /**
     * Any failure is rethrown as a plain Exception, with the original as its cause.
     */
    public static INavBusConnection createNewINavBusConnection(Context context, DomainRelationship drelationship) throws Exception {
        try {
            return NavigationServicesProvider.getNavBusProvider().createNavBusConnection(context, drelationship);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }
    
    /**
     * Examples: null, "" and "NULL" give false, while " " gives true.
     */
    public static boolean isA(String param) {
        return param != null && !param.equalsIgnoreCase("") && !param.equalsIgnoreCase("null");
    }
    
    /**
     * The decoded bytes become a String using the platform default charset.
     */
    public static String base64Decode(String content) throws Exception {
        return new String(Base64.decodeBase64(content));
    }
}
