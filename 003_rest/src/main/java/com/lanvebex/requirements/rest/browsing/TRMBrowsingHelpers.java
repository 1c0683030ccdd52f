/*
 * Builds Jakarta JSON values for browsing responses and reads an object's name from the database.
 * Two key/value pairs become an HTML-encoded JSON object, and a StringList becomes a JSON array in
 * list order.
 */
package com.lanvebex.requirements.rest.browsing;

import com.lanvebex.enovia.webapps.richeditor.util.JsonUtil;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.XSSUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import matrix.db.Context;
import matrix.util.StringList;

class TRMBrowsingHelpers {


	/**
	 * Only the values are HTML-encoded. The keys are added as given, so if key2 equals key1, the
	 * builder keeps only value2.
	 */
	public static JsonObject buildJsonObjectForHTML(Context context,String key1,String value1, String key2, String value2) {
		JsonObjectBuilder jsonObject = Json.createObjectBuilder();
		jsonObject.add(key1, JsonUtil.getJsonVal(XSSUtil.encodeForHTML(context, value1)));
		jsonObject.add(key2, JsonUtil.getJsonVal(XSSUtil.encodeForHTML(context, value2)));
		return jsonObject.build();
	}

	public static JsonArray buildJsonArray(StringList list) {
		// Each entry is added in list order, so the array mirrors the StringList index for index.
		String[] strings = list.toStringArray();
		JsonArrayBuilder jsonArray = Json.createArrayBuilder();
		for (String string : strings) {
			jsonArray.add(string);
		}
		return jsonArray.build();
	}
	
	public static String getChangeActionName(Context context, String objectId) throws Exception {

		DomainObject domainObject = new DomainObject(objectId);
		String name = "";
		try {
			// If the read throws FrameworkException, the caller gets the "#DENIED!" marker instead
			// of an exception.
			name = domainObject.getInfo(context, "name");
		} catch (FrameworkException e) {
			// Reading the name failed, typically for lack of access
			name = "#DENIED!";
		}
		
		return name;		

	}

}
