package com.lanvebex.requirements.reqOperations;

import com.lanvebex.requirements.ReqSchemaUtil;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * This util makes the expansion on the structure
 */
public final class ReqStructureExpander {

	public enum ExpandKind {
		BROWSE, STRUCTURE
	}

	/**
	 * @param context    user context
	 * @param object     expand root object
	 * @param expandKind kind of expansion
	 * @return ReqStructureExpander object
	 */
	public static ReqStructureExpander create(Context context, DomainObject object, ExpandKind expandKind) {
		Objects.requireNonNull(context);
		Objects.requireNonNull(object);
		Objects.requireNonNull(expandKind);
		return new ReqStructureExpander(context, object, expandKind);

	}

	/**
	 * Specify the type pattern to expand, by default it takes in account all type required by browser
	 * 
	 * @param objTypePattern type pattern
	 * @return ReqExpandStructure object
	 */
	public ReqStructureExpander withObjTypePattern(String objTypePattern) {
		this.objectTypePattern = objTypePattern;
		return this;
	}

	/**
	 * Specify the relationship pattern to expand, by default it takes in account all type defined by browser
	 * 
	 * @param relTypePattern relationship type pattern
	 * @return ReqExpandStructure object
	 */
	public ReqStructureExpander withRelTypePattern(String relTypePattern) {
		this.relTypePattern = relTypePattern;
		return this;
	}

	/**
	 * Request to expand structural relationship in Requirement (Req/ChapterReq, SubReq, SubGroup, SpecStructure)
	 * @return ReqExpandStructure object
	 */
	public ReqStructureExpander withReqStructuralTypePattern() {
		this.relTypePattern = ReqSchemaUtil.getSubRequirementGroupRelationship(ctx) + // Req group <-> sub req group
				"," + ReqSchemaUtil.getRequirementGroupContentRelationship(ctx) + 
														   // Req group <-> ReqReq group
				"," + ReqSchemaUtil.getSpecStructureRelationship(ctx) + 
														   // Spec <-> SpecStructure
				// Req <-> SubReq -> Require SpecStructure
				"," + ReqSchemaUtil.getSubRequirementRelationship(ctx);
		return this;
	}

	/**
	 * @param objSelect objects selection
	 * @return ReqExpandStructure object
	 */
	public ReqStructureExpander withObjSelects(List<String> objSelect) {
		this.objectSelects = StringList.asList(objSelect);
		return this;
	}

	/**
	 * @param relSelect relationship selection
	 * @return ReqExpandStructure object
	 */
	public ReqStructureExpander withRelSelects(List<String> relSelect) {
		this.relSelects = StringList.asList(relSelect);
		return this;
	}

	/**
	 * @param isTo isTo expand boolean
	 * @return ReqExpandStructure object
	 */
	public ReqStructureExpander withToDirection(boolean isTo) {
		this.toDirection = isTo;
		return this;
	}

	/**
	 * @param isFrom isFrom expand boolean
	 * @return ReqExpandStructure object
	 */
	public ReqStructureExpander withFromDirection(boolean isFrom) {
		this.fromDirection = isFrom;
		return this;
	}
	
	/**
	 * @param expandLevel expand depth default is 1. Pass 0 value to have full structure
	 * @return ReqExpandStructure object
	 */
	public ReqStructureExpander withExpandLevel(int expandLevel) {
		this.expandLevel = expandLevel;
		return this;
	}

	/**
	 * Do the expand operation and return result as MapList
	 * @return MapList with result
	 */
	public MapList run() throws MatrixException {

		// A null pattern means the default requirement browse types; an empty string set by a
		// caller is passed through as is.
		String broObjectTypePattern = objectTypePattern;
		if (Objects.isNull(broObjectTypePattern)) {
			broObjectTypePattern = ReqSchemaUtil.getRequirementGroupType(ctx) + // Requirement group
					"," + ReqSchemaUtil.getRequirementSpecificationType(ctx) + // Specification
					"," + ReqSchemaUtil.getRequirementType(ctx) + // Requirement
					"," + ReqSchemaUtil.getChapterType(ctx) + // Chapter
					"," + ReqSchemaUtil.getCommentType(ctx) + // Comment
					"," + ReqSchemaUtil.getParameterType(ctx); // Parameter
		}

		String broRelTypePattern = relTypePattern;
		if (Objects.isNull(broRelTypePattern)) {
			broRelTypePattern = ReqSchemaUtil.getSubRequirementGroupRelationship(ctx) + // Req group <-> sub req group
					"," + ReqSchemaUtil.getRequirementGroupContentRelationship(ctx) + // Req group <-> ReqReq group
					"," + ReqSchemaUtil.getSpecStructureRelationship(ctx) + // Spec <-> SpecStructure
					"," + ReqSchemaUtil.getSubRequirementRelationship(ctx) + // Req <-> SubReq -> Require SpecStructure
					"," + ReqSchemaUtil.getParameterAggregationRelationship(ctx) + // Req <-> Param
					"," + ReqSchemaUtil.getParameterUsageRelationship(ctx); // Param <-> Req -> Require SpecStructure
		}

		// Mandatory selects are merged into a set so caller duplicates collapse; the sort below
		// relies on TreeOrder and the connection physical id being present.
		StringList expandRelSelects;
		{
			// Mandatory relationship selectables
			Set<String> finalReqRelSelects = new HashSet<>(this.relSelects);
			finalReqRelSelects.add("physicalid[connection]");
			finalReqRelSelects.add("attribute[TreeOrder]");
			finalReqRelSelects.add("type[connection]");
			expandRelSelects = new StringList(new ArrayList<String>(finalReqRelSelects));
		}

		MapList result = this.object.getRelatedObjects(ctx, //
				broRelTypePattern, //
				broObjectTypePattern, //
				this.objectSelects, //
				expandRelSelects, //
				this.toDirection, //
				this.fromDirection, //
				(short) this.expandLevel, //
				null, //
				null, //
				0);

		// The result is sorted in place before being returned.
		sortReqExpandStructure(this.ctx, result, this.expandKind);
		return result;
	}

	/**
	 * This method sort the given map list
	 * 
	 * @param context
	 * @param finalResult
	 * @param expandKind  if expand kind is not a STRUCURE mode so considering the
	 *                    expand kind is BROWSER it will add relationship attribute
	 *                    relationship as well
	 */
	private static void sortReqExpandStructure(Context context, MapList finalResult, ExpandKind expandKind) {

		LinkedHashMap<String, String> fields = new LinkedHashMap<>();
		// Browse sorts by relationship type first, then tree order, then physical id as a tie
		// breaker so equal tree orders keep a stable order.
		if (expandKind == ExpandKind.BROWSE) {
			fields.put("relationship", "string");
			fields.put("attribute[TreeOrder]", "real");
			fields.put("physicalid[connection]", "string");
		} else if (expandKind == ExpandKind.STRUCTURE) {
			fields.put("attribute[TreeOrder]", "real");
			fields.put("physicalid[connection]", "string");
		}
		// Field names and their sort types are joined in the same order, which the LinkedHashMap
		// keeps aligned.
		finalResult.sortStructure(context, String.join(",", fields.keySet()), ",", String.join(",", fields.values()),
				",");
	}

	/**
	 * Hide constructor
	 */
	private ReqStructureExpander(Context context, DomainObject object, ExpandKind expandKind) {
		this.ctx = context;
		this.object = object;
		this.expandKind = expandKind;
	}

	// Final 
	private final Context ctx;
	private final DomainObject object;
	private final ExpandKind expandKind;

	// Non final
	private String objectTypePattern;
	private String relTypePattern;
	private StringList objectSelects = new StringList();
	private StringList relSelects = new StringList();
	/**
	 * Defaults expand one level in the from direction only.
	 */
	private boolean toDirection = false;
	private boolean fromDirection = true;
	private int expandLevel = 1;

}
