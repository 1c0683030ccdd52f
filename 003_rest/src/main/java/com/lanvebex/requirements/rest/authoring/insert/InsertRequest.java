/*
 * Turns an insert request's JSON content into ReqInsertParameters. It reads the object id ("id"),
 * the parent ("pid"), the relationship type ("relationship"), and the relId inside the optional
 * "previousSibling" and "nextSibling" objects. If either sibling id passes ReqUtilities.isA, the
 * sibling-aware constructor is used. Otherwise the plain constructor is used, and only in that
 * case is the relationship type applied.
 */
package com.lanvebex.requirements.rest.authoring.insert;

import com.lanvebex.requirements.reqOperations.modelers.insert.ReqInsertParameters;
import com.lanvebex.requirements.util.ReqUtilities;

import jakarta.json.JsonObject;

import java.util.Objects;

import matrix.db.Context;

public final class InsertRequest {

	public static ReqInsertParameters from(final Context context, final String childType,
																					final JsonObject contentObject) throws Exception {

		Objects.requireNonNull(context);
		
		final String objectIdToInsert;
		final String parentId;
		final String typeToInsert;
		String prevSibling;
		String nextSibling;

		// Absent keys give null. getString throws ClassCastException when the value is not a JSON
		// string.
		objectIdToInsert = contentObject.containsKey("id") ? contentObject.getString("id") : null;
		parentId = contentObject.containsKey("pid") ? contentObject.getString("pid") : null;
		typeToInsert = contentObject.containsKey("relationship") ? contentObject.getString("relationship") : null;
		
		// Read the previous and next sibling relationship ids, if given
		JsonObject jPrevSiblingElement = null;
		// The sibling ids stay "" when the sibling object, or its relId, is missing. getJsonObject
		// throws if the sibling value is not a JSON object.
		prevSibling = "";
		if(contentObject.containsKey("previousSibling")) {
			jPrevSiblingElement = contentObject.getJsonObject("previousSibling");
			if(jPrevSiblingElement.containsKey("relId")) {
				prevSibling = jPrevSiblingElement.getString("relId");
			}
		}

		JsonObject jNextSiblingElement = null;
		nextSibling = "";
		if(contentObject.containsKey("nextSibling")) {
			jNextSiblingElement = contentObject.getJsonObject("nextSibling");
			if(jNextSiblingElement.containsKey("relId")) {
				nextSibling = jNextSiblingElement.getString("relId");
			}
		}

		final boolean isInputPreviousSiblingRel = ReqUtilities.isA(prevSibling);
		final boolean isNextSiblingRel = ReqUtilities.isA(nextSibling);

		final ReqInsertParameters r;
		// In this branch typeToInsert is never applied, and only the child id is set on top of the
		// constructor arguments.
		if (isInputPreviousSiblingRel||isNextSiblingRel) {
			r = new ReqInsertParameters(context, parentId, childType, prevSibling, nextSibling);
			if ( ReqUtilities.isA( objectIdToInsert )) {
				r.setChild( objectIdToInsert );
			}			
		} else {
			r = new ReqInsertParameters(context, parentId, childType);
			if ( ReqUtilities.isA( objectIdToInsert )) {
				r.setChild( objectIdToInsert );
			}
			if ( ReqUtilities.isA( typeToInsert )) {
				r.setRelationshiptype( typeToInsert );
			}
		}

		return r;
	}
}
