/*
 * Holds shared string constants for the REST layer: JSON keys and status values for response
 * bodies, error message texts, publishing format ids and requirement type names. It also holds
 * clone trigger identifiers, non-linear versioning intents and modes, and type property names and
 * values. LinkStatusResponse writes SUCCESS and ERROR as the "status" value of its payloads.
 */
package com.lanvebex.requirements.rest.util;

public class ReqWSConstants {

	public static final String AUTHEN_FAILURE = "Failed to authenticate the request";
	public static final String INVALID_REQUEST = "The client sent an invalid request, such as lacking required request body or parameter";

	/**
	 * ERROR and SUCCESS are the two values written under the "status" key; STATUS, MESSAGE and
	 * RESULTS hold the literal key names used in these payloads.
	 */
	public static final String ERROR = "error";
	public static final String STATUS = "status";
	public static final String MESSAGE = "message";
	public static final String RESULTS = "results";
	
	public static final String REPORTS = "reports";
	public static final String SUCCESS = "success";

	// Publishing options we support
	public static final String _RTF =  "rtf.gz.b64";
	public static final String _HTML =  "html";
	public static final String _OOXML = "ooxml";
	public static final String DENIED = "#DENIED!";

	// Requirements Types and Policies
	public static final String REQ_SPEC = "Requirement Specification";
	public static final String REQ = "Requirement";
	public static final String CHAPTER = "Chapter";
	public static final String COMMENT = "Comment";
	public static final String REQ_GROUP = "Requirement Group";
	
	//Constants for the clone trigger
	
	public static final String TRIGGER_CLONE_TYPE = "eService Trigger Program Parameters";
	public static final String TRIGGER_CLONE_NAME = "RMTCopyAction";
	public static final String TRIGGER_CLONE_REVISION = "RMTCreateCloneRelationship";
	public static final String TRIGGER_CLONE_CURRENT_STATUS_ACTIVE = "Active";
	public static final String TRIGGER_CLONE_CURRENT_STATUS_INACTIVE = "Inactive";
	public static final String TRIGGER_CLONE_CURRENT_STATUS = "Current";
	public static final String NLV_INTENTS_SEPARATOR = ",";
	/**
	 * The concatenation gives "STUDY,EVOLUTION,LAST,DUPLICATE,SPINOFF"; splitting it on
	 * NLV_INTENTS_SEPARATOR yields the five intents, so changing the separator changes both the
	 * text and the split.
	 */
	public static final String NLV_INTENTS_LIST = "STUDY" + NLV_INTENTS_SEPARATOR + "EVOLUTION" + NLV_INTENTS_SEPARATOR + "LAST" + NLV_INTENTS_SEPARATOR + "DUPLICATE" + NLV_INTENTS_SEPARATOR + "SPINOFF";
	/**
	 * The hybrid and off modes are single words and are not members of NLV_INTENTS_LIST.
	 */
	public static final String NLV_INTENTS_HYBRID_MODE = "STOREGRAPH";
	public static final String NLV_INTENTS_OFF_MODE = "NONE";
	
	//Types property name
	public static final String TRM_TYPES_PROPERTY_NAME_NLV_AVAILABILITY = "IPML.NonLinearVersioningAvailability";
	public static final String TRM_TYPES_PROPERTY_NAME_EVOL_AVAILABILITY = "IPML.EvolutionAvailability";
	//Types property values
	public static final String VERSIONING_MODE_FULL_NLV = "Full NLV";
	public static final String VERSIONING_MODE_HYBRID_NLV = "Hybrid NLV";
	public static final String VERSIONING_MODE_LINEAR = "Linear";
	public static final String VERSIONING_MODE_INCONSISTENT = "Inconsistent";
	
	public static final String NAME = "name";
	public static final String VALUE = "value";
	public static final String DISPLAY_NAME = "displayName";
	public static final String TYPE_ICON_URL = "type_icon_url";
	public static final String THUMBNAILS = "thumbnails";
	public static final String EDITABLE = "editable";
	public static final String IS_DOCX = "isDocx";
	public static final String LAST_VERSION = "LastVersion";
	public static final String CSRF = "csrf";
	
	//CSRF Token
	public static final String ENO_CSRF_TOKEN = "ENO_CSRF_TOKEN";
}
