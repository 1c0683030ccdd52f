/*
 * Builds the JSON bodies for insert responses. insertNewResult copies the listed columns of the
 * new object and adds a type icon URL. If a relationship is given, it appends that relationship's
 * selectables and commits the transaction, filing the entry under "Success"; otherwise the entry
 * goes under "Failure". getRelInfo and getDerivativeLinkRelInfo differ only in the selectables
 * they pass to addElementsFromRelSelects. completeResponse wraps any result in the
 * status/reports/results envelope.
 */
package com.lanvebex.requirements.rest.authoring.insert;

import com.lanvebex.requirements.ReqCodeHelpers;
import com.lanvebex.requirements.rest.util.ReqIconUtilities;
import com.lanvebex.requirements.rest.util.RequirementUtilities;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.ContextUtil;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import matrix.db.Context;
import matrix.util.StringList;

public final class InsertResponse {

	/**
	 * Construct a JsonObjectBuilder to represent the response to insert a new object.
	 * 
	 * @param context
	 * @param objMap
	 * @param list
	 * @param relationship
	 * @return JSON builder
	 */
	public JsonObjectBuilder insertNewResult(final Context context, final Map objMap, final StringList list,
			final DomainRelationship relationship, final String lang) throws Exception {
		
		// Validation
		Objects.requireNonNull(context);
		Objects.requireNonNull(objMap);
		Objects.requireNonNull(list);
		
		// Each call puts exactly one entry into either success or failures, never both.
		JsonArrayBuilder success = Json.createArrayBuilder();
		JsonArrayBuilder failures = Json.createArrayBuilder();
		JsonObjectBuilder jsonReqInfo;
		boolean insertStatus = false;
		
		jsonReqInfo = Json.createObjectBuilder();
		JsonObjectBuilder jType = null;
		
		for (Iterator it = list.iterator(); it.hasNext();) {
			
			String column = (String) it.next();
			String value = (String)objMap.get( column );
			
			if ( column.equalsIgnoreCase("type")) {
				
				String typeNls = RequirementUtilities.getTypeNls( context, value, lang );
							
				jType = Json.createObjectBuilder();
				jType.add("value", value );
				jType.add("displayName", typeNls );				
				jsonReqInfo.add( column, jType.build() );
				
			} else {
				// Any column other than "type" sets this flag, and the flag is what triggers the
				// icon lookup below. A list holding only "type" therefore produces no icon.
				insertStatus = true;
				// Values are added as raw strings. A column missing from objMap throws
				// NullPointerException here.
				jsonReqInfo.add( column, value );
			}
		}

		if ( insertStatus == true ){
			String type;  
			String icon_url;      	        
			// The icon lookup reads "type" and "physicalid" straight from objMap, whether or not
			// the list named them.
			type = (String) objMap.get("type");	
			String physicalId = (String) objMap.get("physicalid");

		  	icon_url = ReqIconUtilities.getIconFullUrl( context, physicalId, type, ReqIconUtilities.IconType.SMALL);
		  	// A null or blank URL leaves "type_icon_url" out of the entry.
		  	if ( ReqCodeHelpers.nonNullAndNonBlank( icon_url ) ) {
		  		jsonReqInfo.add("type_icon_url", icon_url);
		  	}	
		}
		
		if( Objects.nonNull(relationship) ) {
			// The relationship data is read and merged before the commit. The commit happens only
			// on this path; the failure path does not commit here.
			success.add(getRelInfo(context, jsonReqInfo, relationship).build());
			ContextUtil.commitTransaction(context);

		} else {
			failures.add( jsonReqInfo.build() );
		}
		
		final JsonObjectBuilder insertResult = Json.createObjectBuilder();
		insertResult.add( "Success", success.build());
		insertResult.add( "Failure", failures.build());
		
		return insertResult;
	}
	
	
	/**
	 * Adds the connection id, the from-side physical id, the relationship type, the TreeOrder
	 * attribute and the connection physical id to jsonReqInfo, and returns that same builder.
	 */
	public JsonObjectBuilder getRelInfo(final Context context, final JsonObjectBuilder jsonReqInfo, final DomainRelationship relationship ) throws Exception {
				
		// validation
		Objects.requireNonNull(context);
		Objects.requireNonNull(jsonReqInfo);
		Objects.requireNonNull(relationship);
		
		final StringList relSelects = new StringList();
		relSelects.add("id[connection]");	
		relSelects.add("from.physicalid[connection]");	
		relSelects.add("type[connection]");
		relSelects.add("attribute[TreeOrder]");
		relSelects.add("physicalid[connection]"); 
		
		return addElementsFromRelSelects( context, jsonReqInfo, relationship, relSelects );
	}
	
	/**
	 * Get Relationship Information/Data 
	 * @param context
	 * @param jsonReqInfo
	 * @param relationship
	 * @return
	 */
	public JsonObjectBuilder getDerivativeLinkRelInfo(final Context context, final JsonObjectBuilder jsonReqInfo, final DomainRelationship relationship ) throws Exception {
				
		// validation
		Objects.requireNonNull(context);
		Objects.requireNonNull(jsonReqInfo);
		Objects.requireNonNull(relationship);
		
		final StringList relSelects = new StringList();
		relSelects.add("id[connection]");	
		// Only the connection id and the relationship type are read for derivative links.
		relSelects.add("type[connection]");
		
		return addElementsFromRelSelects( context, jsonReqInfo, relationship, relSelects );
	}
	
	/**
	 * Reports a failed link as a message plus the from and to physical ids, taken from reqObj's
	 * "pid" and "id". A missing key throws from getString, and a null message throws from add.
	 */
	public JsonObjectBuilder getDerivativeLinkFailureInfo(JsonObject reqObj, String failure_Msg ) {
		
		Objects.requireNonNull(reqObj);
		
		JsonObjectBuilder fromTo = Json.createObjectBuilder();
		fromTo.add("message", failure_Msg);
		fromTo.add("from.physicalid", reqObj.getString("pid"));
		fromTo.add("to.physicalid", reqObj.getString("id"));
		
		return fromTo;
	}
	

	/**
	 * Calls build on newResult, then nests the result under "results" with status "success" and
	 * empty reports. This is the same shape as CreateResponse's envelope.
	 */
	public static JsonObjectBuilder completeResponse(JsonObjectBuilder newResult) throws Exception {

		// Validation
		Objects.requireNonNull(newResult);
		
    	JsonObjectBuilder resultAndReport = Json.createObjectBuilder();
		resultAndReport.add("status", "success");
		resultAndReport.add("reports", "");
		resultAndReport.add("results", newResult.build());
		return resultAndReport;
	}

	/**
	 * Copies each listed column of an existing object as a plain string, expanding "type" into a
	 * value and localized display name. Unlike insertNewResult, it adds no icon and no
	 * relationship data.
	 */
	public static JsonObjectBuilder insertExistingObjInfo(final Context context, final StringList list, final Map objMap, final DomainObject refGroupExpObj, final String lang ) throws Exception {
        
        // Validation
		Objects.requireNonNull(context);
		Objects.requireNonNull(list);
		Objects.requireNonNull(objMap);
        
        final JsonObjectBuilder result = Json.createObjectBuilder();
        
        for (Iterator it = list.iterator(); it.hasNext();) {
                String column = (String) it.next();
                final String objInfo = (String) objMap.get(column);

                if ( column.equalsIgnoreCase("type")) {
                         
                         String typeNls = RequirementUtilities.getTypeNls( context, objInfo, lang );
                         
                         final JsonObjectBuilder jType = Json.createObjectBuilder();
                         jType.add( "value", objInfo );
                         jType.add( "displayName", typeNls );
                         result.add( column, jType.build() );
                         
                 } else {
                        result.add(column, objInfo);
                }
                
        }
    
        return result;
	}
	
	/**
	 * Append interface information to response
	 * 
	 * @param context
	 * @param refGroupExpObj
	 * @param result
	 * @throws Exception
	 */
	public static void insertInterfaceInfo( final Context context, final DomainObject refGroupExpObj, final JsonObjectBuilder result ) throws Exception {

		// Validation
		Objects.requireNonNull(context);
		Objects.requireNonNull(refGroupExpObj);
		Objects.requireNonNull(result);
		
		JsonObjectBuilder resultInterface = Json.createObjectBuilder();

		StringList interfaces = refGroupExpObj.getInfoList(context, "interface");
		// Interface names are joined with commas. For example, interfaces A and B give "A,B", and
		// an empty list gives "".
		resultInterface.add("name", String.join(",", interfaces));

		result.add("interface", resultInterface.build());
	}
	
	/**
	 * Get Relationship Information/Data 
	 * @param context
	 * @param jsonReqInfo
	 * @param relationship
	 * @param relSelects
	 * @return
	 */
	private JsonObjectBuilder addElementsFromRelSelects(final Context context, final JsonObjectBuilder jsonReqInfo, final DomainRelationship relationship, final StringList relSelects ) throws Exception {
		
		// Validation
		Objects.requireNonNull(context);
		Objects.requireNonNull(jsonReqInfo);
		Objects.requireNonNull(relationship);
		Objects.requireNonNull(relSelects);
		
		// This is the caller's builder itself, not a copy, so the selectables land in jsonReqInfo
		// and the same instance is returned.
		final JsonObjectBuilder insertReqInfo = jsonReqInfo;
		final Hashtable reqInfo = relationship.getRelationshipData( context, relSelects );
		final Iterator reqIterator = relSelects.iterator();
		
		while (reqIterator.hasNext()) {
			final String selectable = (String) reqIterator.next();
			// Each selectable maps to a StringList, of which only the first value is kept. A
			// missing entry throws NullPointerException, and an empty list throws on get(0).
			final StringList selectableList = (StringList) reqInfo.get( selectable );
			final String selectableValue = selectableList.get(0);
			insertReqInfo.add( selectable, selectableValue );
		}
		return insertReqInfo;
	}

}
