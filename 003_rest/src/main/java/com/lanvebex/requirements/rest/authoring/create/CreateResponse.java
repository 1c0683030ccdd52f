/*
 * Builds the JSON success response sent after an object is created. Each selectable named in the
 * list is read from the object map and written under the same key, so keys follow the list's
 * order. Two keys are handled specially: "type" becomes a value plus localized display name, and
 * "type.kindof" may be replaced by the schema's requirement specification type. The column object
 * is placed under "results", next to a "success" status and an empty "reports" string.
 */
package com.lanvebex.requirements.rest.authoring.create;

import com.lanvebex.enovia.webapps.richeditor.util.JsonUtil;
import com.lanvebex.requirements.ReqConstants;
import com.lanvebex.requirements.ReqSchemaUtil;
import com.lanvebex.requirements.rest.util.RequirementUtilities;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import matrix.db.Context;
import matrix.util.StringList;

public final class CreateResponse {

	/**
	 * Construct a JsonObjectBuilder to represent the response to the creation of a new object.
	 * 
	 * @param context
	 * @param objMap
	 * @param list
	 * @param lang
	 * @return JSON builder
	 */
	public JsonObjectBuilder createResult(final Context context, final Map objMap, final StringList list, final String lang) throws Exception {
		
		Objects.requireNonNull(context);
		Objects.requireNonNull(objMap);
		Objects.requireNonNull(list);
		
		final JsonObjectBuilder result = Json.createObjectBuilder();	
			
		for (Iterator it = list.iterator(); it.hasNext();) {
			
			String column = (String) it.next();
			// A column absent from objMap gives a null value. JsonObjectBuilder.add then throws
			// NullPointerException, except in the getJsonVal branch, whose handling is not shown.
			String value = (String)objMap.get( column );
			
			if ( column.equalsIgnoreCase("type.kindof")) {
				String requestedKindOf = value ;
				String specKindOf = (String)objMap.get(ReqConstants.SELECT_KINDOF_REQUIREMENT_SPECIFICATION);
				// Both comparisons ignore case. For example, "documents" with a specification flag
				// of "true" swaps in the specification type. If either map entry is missing, this
				// line throws NullPointerException.
				if ( ( requestedKindOf.equalsIgnoreCase("DOCUMENTS") ) && ( specKindOf.equalsIgnoreCase("TRUE") )) {
					value = ReqSchemaUtil.getRequirementSpecificationType(context);
				}
				result.add( column, value );				
			
			} else if ( column.equalsIgnoreCase("type")) {
				
				String typeDisplayName = RequirementUtilities.getTypeNls( context, value, lang );
							
				final JsonObjectBuilder jType = Json.createObjectBuilder();
				jType.add("value", value );
				jType.add("displayName", typeDisplayName );				
				result.add( column, jType.build() );
			} else {
				// Other columns go through JsonUtil.getJsonVal, unlike the insert responses, which
				// add raw strings.
				result.add( column, JsonUtil.getJsonVal( value ));
			} 
		}
		
		final JsonObjectBuilder resultAndReport = Json.createObjectBuilder();
		resultAndReport.add("status", "success");
		resultAndReport.add("reports", "");
		resultAndReport.add("results", result.build());
			
		return resultAndReport;
	}	
	
}
