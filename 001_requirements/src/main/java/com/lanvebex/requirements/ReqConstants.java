/*
 * Holds string constants shared by the requirements code: state names, symbolic type and
 * relationship names, reorder operation names, resource bundle names, format tags and select
 * expressions. Because it implements DomainConstants, the inherited constants are reachable
 * through this class as well.
 */
package com.lanvebex.requirements;

import com.matrixone.apps.domain.DomainConstants;

public class ReqConstants implements DomainConstants{

	public static final String STATE_ACTIVE = "Active";
	public static final String STATE_RELEASE    = "Release";
	public static final String STATE_OBSOLETE   = "Obsolete";

	// Object Type definition
	public static final String SYMBOLIC_TYPE_REQUIREMENTGROUP = "type_RequirementGroup";
	/**
	 * Symbolic names are kept in prefixed form, type_ for types and relationship_ for
	 * relationships, matching the surrounding entries.
	 */
	public static final String SYMBOLIC_TYPE_SOFTWAREREQUIREMENTSPECIFICATION = "type_SoftwareRequirementSpecification";
	public static final String SYMBOLIC_TYPE_CHAPTER = "type_Chapter";
	public static final String SYMBOLIC_TYPE_REQUIREMENT = "type_Requirement";
	public static final String SYMBOLIC_TYPE_COMMENT = "type_Comment";
	public static final String SYMBOLIC_TYPE_PARAMETER = "type_PlmParameter";

	// Relationship definitions
	public static final String SYMBOLIC_RELATIONSHIP_REQUIREMENT_GROUP_CONTENT = "relationship_RequirementGroupContent";
	public static final String SYMBOLIC_RELATIONSHIP_SUB_REQUIREMENT_GROUP = "relationship_SubRequirementGroup";
	public static final String SYMBOLIC_RELATIONSHIP_SPECIFICATION_STRUCTURE = "relationship_SpecificationStructure";
	public static final String SYMBOLIC_RELATIONSHIP_DERIVED_REQUIREMENT = "relationship_DerivedRequirement";
	public static final String SYMBOLIC_RELATIONSHIP_SUB_REQUIREMENT = "relationship_RequirementBreakdown";
	public static final String SYMBOLIC_PARAMETER_RELATIONSHIP = "relationship_ParameterUsage";
	public static final String SYMBOLIC_PARAMETER_AGGREGATION_RELATIONSHIP = "relationship_ParameterAggregation";
	public static final String SYMBOLIC_RELATIONSHIP_CLONE = "relationship_Clone";

	// Common definitions
	public static final String BAD_CIRCULAR_REFERENCE = "Bad circular reference";

	//Re-order definitions
	public static final String REORDER_OP_CUT = "Cut";
	/**
	 * Reorder operation labels, grouped with Cut.
	 */
	public static final String REORDER_OP_COPY = "Copy";
	public static final String REORDER_OP_PASTE = "Paste";

	//Miscellaneous
	public static final String SELECT_READ_ACCESS = "current.access[read]";
	public static final String DENIED = "#DENIED!";

	/**
	 * Names of string resource bundles, one for the framework and one for requirements.
	 */
	public static final String BUNDLE_FRAMEWORK = "emxFrameworkStringResource";
	public static final String BUNDLE_REQUIREMENTS = "emxRequirementsStringResource";
	public static final String COPY_WITH_LINK = "CopyWithLink";
	public static final String FROM_WEB_APP = "fromWebApp";
	public static final String LINK_STATUS = "Link Status";
	public static final String _RTF = "rtf.gz.b64";
	public static final String _HTML = "html";
	public static final String _OOXML = "ooxml";
	
	public static final String SELECT_DERIVED                          = "type.derived";
	public static final String SELECT_KINDOF                           = "type.kindof";
    /**
     * Unlike the other fields, this value comes from a method call. It is therefore not a
     * compile-time constant: it is computed once when the class initializes and is not inlined
     * into other classes. An exception from that call would surface as an
     * ExceptionInInitializerError when the class is first used.
     */
    public static final String SELECT_KINDOF_REQUIREMENT_SPECIFICATION = "type.kindof[" + ReqSchemaUtil.getRequirementSpecificationType(null) + "]";
	public static final String SELECT_INTERFACE                        = "interface";
	public static final String SELECT_CESTAMP                          = "cestamp"; 
	/**
	 * Reads the TreeOrder attribute.
	 */
	public static final String SELECT_ATTRIBUTE_TREE_ORDER             = "attribute[TreeOrder]";
	public static final String SELECT_RELATIONSHIP_PHYSICAL_ID                = "physicalid[connection]";
	public static final String SELECT_HAS_DOCX		                   = "format[doc].file[_att_Content Data.docx]";

}
