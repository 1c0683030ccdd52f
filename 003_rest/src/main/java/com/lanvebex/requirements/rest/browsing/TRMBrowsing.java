package com.lanvebex.requirements.rest.browsing;

import com.lanvebex.enovia.webapps.richeditor.converter.ConversionUtil;
import com.lanvebex.enovia.webapps.richeditor.util.IRichEditUtil;
import com.lanvebex.enovia.webapps.richeditor.util.JsonUtil;
import com.lanvebex.enovia.webapps.richeditor.util.RichEditFactory;
import com.lanvebex.requirements.ReqCodeHelpers;
import com.lanvebex.requirements.ReqConstants;
import com.lanvebex.requirements.ReqParameterServices;
import com.lanvebex.requirements.ReqSchemaUtil;
import com.lanvebex.requirements.ReqStructureUtil;
import com.lanvebex.requirements.reqOperations.ReqStructureExpander;
import com.lanvebex.requirements.rest.TRMRestService;
import com.lanvebex.requirements.rest.util.ReqIconUtilities;
import com.lanvebex.requirements.rest.util.RequirementUtilities;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.ENOCsrfGuard;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.StringUtil;
import com.matrixone.apps.domain.util.XSSUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import matrix.db.AttributeType;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/browsing")
public class TRMBrowsing extends TRMRestService
{
	private static final XLogger _log = XLoggerFactory.getXLogger("REQWebServices");
	
    // **********************************************************************************************
    // REST Calls
    // **********************************************************************************************
	
	@POST
	@Path("/model/expand")
	public Response expandStructure(@Context HttpServletRequest request, @QueryParam("optimizedloading") String optimizeloading, String filter) throws Exception
	{
		matrix.db.Context ctx = null;
		String language = "en";
		try {
			ctx = getAuthenticatedContext(request, false);
			ctx.setApplication("TRM");
			language = request.getHeader("Accept-Language");
		    return getExpandData(ctx, filter, language, Boolean.parseBoolean(optimizeloading));
		} catch (Exception e) {
			RequirementUtilities.shutdownContext(ctx);
			return RequirementUtilities.buildResponseWithNoCache(false, RequirementUtilities.generateErrorMessage("error", e.getMessage())).build();
		} finally {
			if (ctx != null){
				RequirementUtilities.shutdownContext(ctx);
			}
		}
	}

	@GET
	@Path("/model/content/{pid}")
	public Response getContent(@Context HttpServletRequest request, @Context HttpServletResponse httpResponse, @PathParam("pid") String pid) throws Exception
	{
		matrix.db.Context ctx = null;
		String language = "en";
		try {
			ctx = getAuthenticatedContext(request, false);
			ctx.setApplication("TRM");
			language = request.getHeader("Accept-Language");
			return getContentFunction(ctx, pid, language);
		} catch (Exception e) {
			e.printStackTrace();
			if (ctx != null)
			{
				ContextUtil.abortTransaction(ctx);
			}
			return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage())).build();
		} finally {
			if (ctx != null){
				RequirementUtilities.shutdownContext(ctx);
			}
		}
	}

	public Response getContentFunction(matrix.db.Context ctx, @PathParam("pid") String pid, String language)
			throws Exception
	{
		JsonObjectBuilder results = Json.createObjectBuilder();

		try
		{
			boolean starting = false;
			ContextUtil.startTransaction(ctx, starting);

			DomainObject doObject = new DomainObject(pid);

			StringList objectSelect = new StringList();
			objectSelect.add("attribute[" + ReqSchemaUtil.getContentTextAttribute(ctx) + "]");
			objectSelect.add("attribute[" + ReqSchemaUtil.getContentTypeAttribute(ctx) + "]");
			objectSelect.add("current.access[modify]");
			objectSelect.add("format[doc].file[_att_Content Data.docx]");

			Map objectData = doObject.getInfo(ctx, objectSelect);

			String json = "";
			try
			{
				String contentText = (String) objectData
					.get("attribute[" + ReqSchemaUtil.getContentTextAttribute(ctx) + "]");
				String contentType = (String) objectData
					.get("attribute[" + ReqSchemaUtil.getContentTypeAttribute(ctx) + "]");
				String modifyAccess = (String) objectData.get("current.access[modify]");
				String isDocx = (String) objectData.get("format[doc].file[_att_Content Data.docx]");

				try (InputStream file = RichEditFactory.getRichEditUtil().getContentStream(ctx, pid,
						IRichEditUtil.Format.HTML_PREVIEW))
				{
					json = ConversionUtil.streamToString(file);
				}
				ContextUtil.commitTransaction(ctx);
				JsonObjectBuilder dataObject = Json.createObjectBuilder();
				dataObject.add(ReqSchemaUtil.getContentTextAttribute(ctx), contentText);
				dataObject.add(ReqSchemaUtil.getContentDataAttribute(ctx), json);
				dataObject.add(ReqSchemaUtil.getContentTypeAttribute(ctx), contentType);
				dataObject.add("editable", "TRUE".equalsIgnoreCase(modifyAccess));
				dataObject.add("isDocx", "TRUE".equalsIgnoreCase(isDocx));

				results.add("status", "success");
				results.add("reports", "");
				results.add("results", dataObject.build());
			} catch (Exception e)
			{
				if (ctx != null)
				{
					ContextUtil.abortTransaction(ctx);
				}
				return RequirementUtilities
					.buildResponseWithNoCache(false, RequirementUtilities.generateErrorMessage("error", e.getMessage()))
					.build();
			}
		} catch (Exception e)
		{
			if (ctx != null)
			{
				ContextUtil.abortTransaction(ctx);
			}
			return RequirementUtilities
				.buildResponseWithNoCache(false, RequirementUtilities.generateErrorMessage("error", e.getMessage()))
				.build();
		}
		return RequirementUtilities.buildResponseWithNoCache(true, results.build().toString()).build();
	}

	// Method to get type Attribute Values
    @GET
    @Path("/model/{pid}/getAllStructure")
    public Response getAllStructure(@Context HttpServletRequest request, @Context HttpServletResponse httpResponse, @PathParam("pid") String pid) throws Exception 
    {
    	matrix.db.Context ctx = null;
    	String language = "en";
    	try 
    	{
            ctx = getAuthenticatedContext(request, false);
            ctx.setApplication("TRM");
            language = request.getHeader("Accept-Language");
    		
            return getStructureWithAttrValue(ctx, pid, language);
		} 
    	catch (Exception e) 
    	{
			e.printStackTrace();
			if (ctx != null)
			{
				ContextUtil.abortTransaction(ctx);
			}
    		return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage())).build();
		} 
    	finally 
    	{
    		if (ctx != null){
    			RequirementUtilities.shutdownContext(ctx);
    		}
    	}
    }

    private Response getStructureWithAttrValue(matrix.db.Context ctx, String pid, String language) throws FrameworkException
    {
    	try
    	{
    		JsonBuilderFactory builderFact = null;
    		JsonObjectBuilder responseBuilder = null;
    		JsonArrayBuilder multiObjectsBuilder = Json.createArrayBuilder();
    		DomainObject selectedContextObject = null;

    		// split the pids
    		String[] pids = pid.split(",");
    		for (String pidl : pids){

    			selectedContextObject = new DomainObject(pidl);

    			// Expansion objectselect. Note we must get the physical id
    			StringList askedObjectList = new StringList("id");
    			askedObjectList.add("physicalid");
    			askedObjectList.add("type");
    			askedObjectList.add("name");
    			askedObjectList.add("revision");

    			// Extract spec header values and add to selection
    			String attributes = EnoviaResourceBundle.getProperty(ctx, "emxRequirement.rmcexport.attributeList");
    			String[] attributeArr = attributes.split(",");
    			for (String attribute : attributeArr) {
    				askedObjectList.add(attribute.split(":")[1]);
    			}

    			// Expansion relationship select
    			StringList askedRelationshipList = new StringList("level");
    			askedRelationshipList.addElement("attribute[TreeOrder]");

    			// Mandatory: I need the requirement and specification real names
    			//
    			String relPattern = "";
    			String objTypePattern = "";
    			String optionalRel = null;
    			relPattern += ReqSchemaUtil.getSpecStructureRelationship(ctx) + "," + ReqSchemaUtil.getSubRequirementRelationship(ctx) + ","
    			+ ((optionalRel == null) ? "": ("," + optionalRel));

    			objTypePattern += ReqSchemaUtil.getRequirementType(ctx) + "," + ReqSchemaUtil.getChapterType(ctx) + "," + ReqSchemaUtil.getCommentType(ctx);

    			// Expand ALL of it because we need to hit the specification too
    			Short levelExpand = 0;
    			MapList structureList = ReqStructureExpander
    					.create(ctx, selectedContextObject, ReqStructureExpander.ExpandKind.BROWSE)
    					.withRelTypePattern(relPattern).withObjTypePattern(objTypePattern)
    					.withRelSelects(askedRelationshipList).withObjSelects(askedObjectList)
    					.withExpandLevel(levelExpand).run();

    			// Mark the leaf nodes by level first
    			ReqStructureUtil.markLeafNodes(structureList, 0);

    			// Add the root object at the top of the structure
    			Map structureObj = selectedContextObject.getInfo(ctx, askedObjectList);
    			structureObj.put("level", "0");
    			structureList.add(0,structureObj);

    			JsonArrayBuilder structureBuilder = Json.createArrayBuilder();
    			for (int childIndex = 0; childIndex < structureList.size(); childIndex++)
    			{
    				builderFact = Json.createBuilderFactory(null);
    				responseBuilder = builderFact.createObjectBuilder();

    				Map structureMap = (Map)(structureList.get(childIndex));
    				responseBuilder.add("level", (String)structureMap.get("level"));
    				responseBuilder.add("type", (String)structureMap.get("type"));
    				responseBuilder.add("name", (String)structureMap.get("name"));
    				responseBuilder.add("revision", (String)structureMap.get("revision"));

    				int i = -1;
    				for(String attr : attributeArr){
    					String[] attrArr = attr.split(":");
    					String attrValue = attrArr[0].trim();
    					responseBuilder.add(attrValue, (String)structureMap.get(attrArr[1]));
    					try {
    						String attrName = attrArr[1].trim().replaceFirst("attribute\\[", "");
    						StringBuilder sb = new StringBuilder(attrName);
    						sb.replace(attrName.lastIndexOf("]"), (attrName.lastIndexOf("]") + 1), "");
    						attrName = sb.toString();
    						AttributeType attrType = new AttributeType(attrName);
    						attrType.open(ctx);
    						StringList multiLevelDisplayList = attrType.getChoices();
    						i = multiLevelDisplayList.indexOf((String)structureMap.get(attrArr[1]));
    						if (multiLevelDisplayList.size() != 0 && i != -1) {
    							StringList multiLevelRange = EnoviaResourceBundle.getAttrRangeI18NStringList(ctx,attrName,multiLevelDisplayList, language);
    							responseBuilder.add(attrValue, multiLevelRange.get(i));
    						}
    						
    					} catch (Exception e) {
    						e.getMessage();
    					}
    				}

    				responseBuilder.add("id", (String)structureMap.get("id"));
    				structureBuilder.add(responseBuilder);
    			}
    			multiObjectsBuilder.add(structureBuilder);
    		}
    		String separator = MqlUtil.mqlCommand(ctx, "print person $1 select $2 dump", new String[]{ctx.getUser(), "property[preference_FieldSeparator].value"});
    		JsonObjectBuilder object = Json.createObjectBuilder();
    		object.add("Seperator",separator);
    		object.add("ObjectArray", multiObjectsBuilder);
    		return RequirementUtilities.buildResponseWithNoCache(true, object.build().toString()).build();		
    	}
    	catch (Exception e) 
    	{
			if (ctx != null)
			{
				ContextUtil.abortTransaction(ctx);
			}
    		return RequirementUtilities.buildResponseWithNoCache(false, RequirementUtilities.generateErrorMessage("error", e.getMessage())).build();
		}
    }

	@GET
	@Path("/model/{pid}/kindof")
	public Response getKindOf(@Context HttpServletRequest request,
							  @Context HttpServletResponse httpResponse,
							  @PathParam("pid") String pid)
	{
		JsonObjectBuilder results = Json.createObjectBuilder();

		matrix.db.Context ctx = null;
		try
		{
			ctx = getAuthenticatedContext(request, false);
			ctx.setApplication("TRM");

			DomainObject requirementObj = new DomainObject(pid);

			StringList objectSelects = new StringList();
			objectSelects.add("type");
			objectSelects.add("type.kindof");
			objectSelects.add("type.derived");
			objectSelects.add(ReqConstants.SELECT_KINDOF_REQUIREMENT_SPECIFICATION);

			Map requirementContent = requirementObj.getInfo(ctx, objectSelects);

			String kindof = (String)requirementContent.get("type.kindof");
			String isSpecType = (String)requirementContent.get(ReqConstants.SELECT_KINDOF_REQUIREMENT_SPECIFICATION);

			if ((kindof.equalsIgnoreCase("DOCUMENTS")) && (isSpecType.equalsIgnoreCase("TRUE")))
			{
				kindof = ReqSchemaUtil.getRequirementSpecificationType(ctx);
			}

			results.add("status", "success");
			results.add("reports", "");
			results.add("results", kindof);
			results.add("pid", pid);	
		}
		catch (Exception e)
		{
			return RequirementUtilities
				.buildResponseWithNoCache(false, RequirementUtilities.generateErrorMessage("error", e.getMessage()))
				.build();
		} finally {
			if (ctx != null){
				RequirementUtilities.shutdownContext(ctx);
			}
		}
		return RequirementUtilities.buildResponseWithNoCache(true, results.build().toString()).build();
	}

    @GET
    @Path("/model/custom/{type}")
    public Response getCustomTypes(@Context HttpServletRequest request, @Context HttpServletResponse httpResponse, @PathParam("type") String type) throws Exception 
    {
    	matrix.db.Context ctx = null;
    	try 
    	{
            ctx = getAuthenticatedContext(request, false);
            ctx.setApplication("TRM");
    		
            return getCustomTypesFunction(request, ctx, type);
		} 
    	catch (Exception e) 
    	{
			RequirementUtilities.shutdownContext(ctx);
			return RequirementUtilities.buildResponseWithNoCache(false, RequirementUtilities.generateErrorMessage("error", e.getMessage())).build();
		} 
    	finally 
    	{
    		if (ctx != null)
    		{
    			RequirementUtilities.shutdownContext(ctx);
    		}
    	}
    }


    /**
     * Get first level connected objects with their important fields
     * 
     * @param request
     * @param httpResponse
     * @param pid The physical ID of the object to look at
     * @param relationships
     * @param types
     * @param direction
     * @return JSON object with status, reports and results; each result has the fields: level, id[connection], type[connection], type, name, revision, id, physicalid, title, attribute[TreeOrder], type.kindof, physicalid[connection]
     */
	@GET
	@Path("/model/firstlevel/{pid}")
	public Response getFirstLevelObjects(@Context HttpServletRequest request,
											@Context HttpServletResponse httpResponse,
											@PathParam("pid") String pid,
											@DefaultValue("*") @QueryParam("rels") String relationships,
											@DefaultValue("*") @QueryParam("types") String types,
											@DefaultValue("downstream") @QueryParam("direction") String direction)
	{
		JsonObjectBuilder results = Json.createObjectBuilder();

		matrix.db.Context ctx = null;
		try
		{
			ctx = getAuthenticatedContext(request, false);
			ctx.setApplication("TRM");

			DomainObject dom = new DomainObject(pid);

			StringList objectSelects = new StringList("id");
			objectSelects.addElement("physicalid");	// That we do need
			objectSelects.addElement("type");
			objectSelects.addElement("name");
			objectSelects.addElement("revision");
			objectSelects.addElement(DomainConstants.SELECT_ATTRIBUTE_TITLE);
			objectSelects.addElement("current.access[read]");
			objectSelects.addElement("type.kindof");

			StringList relationshipSelects = new StringList("id[connection]");
			relationshipSelects.addElement("level");
			relationshipSelects.addElement("attribute[TreeOrder]");
			relationshipSelects.add("from.physicalid[connection]");
			relationshipSelects.addElement("type[connection]");
			relationshipSelects.addElement("physicalid[connection]");

			boolean getTo = false;
			boolean getFrom = false;

			if (direction.equalsIgnoreCase("upstream")) {
				getTo = true;
				getFrom = false;
			} 
			else {
				getTo = false;
				getFrom = true;
			}

			MapList mapList = dom.getRelatedObjects(ctx, relationships, types, 
					objectSelects, relationshipSelects, getTo, getFrom, (short)1, null, null,
					(short)0, true, false, (short)1000, null, null, null, null, null);

			JsonArrayBuilder objectListBuilder = Json.createArrayBuilder();
			JsonObjectBuilder objectBuilder = null;

			String selects[] = new String[]{
					"level",
					"id[connection]",
					"type[connection]",
					"type",
					"name",
					"revision",
					"id",
					"physicalid",
					DomainConstants.SELECT_ATTRIBUTE_TITLE,
					"attribute[TreeOrder]",
					"type.kindof",
					"physicalid[connection]"
			};

			for (int i = 0; i < mapList.size(); i++)
			{
				Map row = (Map) mapList.get(i);

				objectBuilder = Json.createObjectBuilder();

				for (int y = 0; y < selects.length; y++) {
					objectBuilder.add(selects[y], (String)row.get(selects[y]));
				}

				objectListBuilder.add(objectBuilder.build());
			}

			results.add("status", "success");
			results.add("reports", "");
			results.add("results", objectListBuilder.build());
		}
		catch (Exception e)
		{
			return RequirementUtilities
				.buildResponseWithNoCache(false, RequirementUtilities.generateErrorMessage("error", e.getMessage()))
				.build();
		}
		finally
		{
			if (ctx != null)
			{
				RequirementUtilities.shutdownContext(ctx);
			}
		}
		return RequirementUtilities.buildResponseWithNoCache(true, results.build().toString()).build();
	}

    // **********************************************************************************************
    // Utility functions 
    // **********************************************************************************************

    public Response getExpandData(matrix.db.Context ctx, String filter, String language) throws Exception 
    {
    	return getExpandData(ctx, filter, language, false);
    }

    public Response getExpandData(matrix.db.Context ctx, String filter, String language, Boolean suppressParameters) throws Exception 
    {
		JsonObjectBuilder responseBuilder = Json.createObjectBuilder();
    	try 
		{
    		String errorCode = "success";
    		String description = "";
    		Map<String, String> changeActionNames = new HashMap<>();
    		JsonObject jObjectRequest = JsonUtil.buildJsonObj(filter);
    		
    		// Mandatory: Root object physical id
    		//
    		String rootPhysicalId = jObjectRequest.getString("root_physical_id");
    		
    		// Object types array list. Cannot be null and cannot be empty
    		//
    		JsonArray objectTypes = jObjectRequest.getJsonArray("type_filter");
    		
    		// Relationship types array list. As above.
    		//
    		JsonArray relationshipTypes = jObjectRequest.getJsonArray("rel_filter");

    		// Object info array list
    		//
    		JsonArray selectables = JsonValue.EMPTY_JSON_ARRAY;
    		JsonArray relationshipSelectables = JsonValue.EMPTY_JSON_ARRAY;
    		if (jObjectRequest.containsKey("object_selects"))
    		{
    			selectables = jObjectRequest.getJsonArray("object_selects");
    		}
    		
    		// Relationship info array list
    		//
    		if (jObjectRequest.containsKey("relationship_selects"))
    		{
    			relationshipSelectables = jObjectRequest.getJsonArray("relationship_selects");
    		}
    		
    		// Create the pattern. If empty list get the server default.
    		//
    		StringList askedObjectList = new StringList();
    		StringList askedRelationshipList = new StringList();
    		
    		String typePattern = "";
    		String relPattern = "";

    		// Optional additional relationship pattern, none by default.
    		//
    		String optionalRel = null;

    		// Expansion select is going to be Object Select + Relationship Select, in that order.
    		//
    		String[] selectables_sets = new String[selectables.size() + relationshipSelectables.size()];
    		if (objectTypes.size() > 0)
    		{
    			for(int i = 0; i < objectTypes.size(); i++)
    			{
    				if (i == 0)
    				{
    					typePattern += objectTypes.getString(i);
    				}
    				else
    				{
    					typePattern += "," + objectTypes.getString(i);
    				}
    			}
    		} 
    		else 
    		{
    			typePattern += ReqSchemaUtil.getRequirementGroupType(ctx) + "," + ReqSchemaUtil.getRequirementSpecificationType(ctx) + "," + ReqSchemaUtil.getRequirementType(ctx) + "," 
    		            + ReqSchemaUtil.getChapterType(ctx) + "," + ReqSchemaUtil.getCommentType(ctx) + "," + ReqSchemaUtil.getUseCaseType(ctx) + "," + ReqSchemaUtil.getTestCaseType(ctx) + ","
    		            + ReqSchemaUtil.getParameterType(ctx);
    		}

    		if (relationshipTypes.size() > 0)
    		{
    			for(int i = 0; i < relationshipTypes.size(); i++)
    			{
    				if (i == 0){
    					relPattern += relationshipTypes.getString(i);
    				} else {
    					relPattern += "," + relationshipTypes.getString(i);
    				}
    			}
    			
    			relPattern += ((optionalRel == null) ? "": ("," + optionalRel));
    		} 
    		else 
    		{
    			relPattern += ReqSchemaUtil.getSubRequirementGroupRelationship(ctx) + "," + ReqSchemaUtil.getRequirementGroupContentRelationship(ctx)
    					+ "," + ReqSchemaUtil.getSpecStructureRelationship(ctx) + "," + ReqSchemaUtil.getSubRequirementRelationship(ctx) + "," 
    		            + ReqSchemaUtil.getUseCaseValidationRelationship(ctx) + "," + ReqSchemaUtil.getRequirementValidationRelationship(ctx) + "," 
    		            + ReqSchemaUtil.getParameterAggregationRelationship(ctx) + "," + ReqSchemaUtil.getParameterUsageRelationship(ctx) 
    		        + ((optionalRel == null) ? "" : ("," + optionalRel));
    		}
    		
    		// Fill the Object selects. A few internal selects are always added, but only the asked ones are returned
    		//
    		for(int i = 0; i < selectables.size(); i++)
    		{
    			askedObjectList.add(selectables.getString(i));
    			selectables_sets[i] = selectables.getString(i);
    		}

    		if (askedObjectList.contains("policy") != true) {
    			askedObjectList.add("policy");
    		}    		
    		if (askedObjectList.contains("majorid.lastmajorid.bestsofar.id") != true) {
    			askedObjectList.add("majorid.lastmajorid.bestsofar.id");
    		}
    		if (askedObjectList.contains("id") != true) {
    			askedObjectList.add("id");
    		}
    		if (askedObjectList.contains("cestamp") != true) {
    			askedObjectList.add("cestamp");
    		}    		
    		if (askedObjectList.contains("type.kindof") != true) {
    			askedObjectList.add("type.kindof");
    		}
    		if (askedObjectList.contains("physicalid") != true) {
    			askedObjectList.add("physicalid");
    		}
    		if (askedObjectList.contains("type") != true) {
    			askedObjectList.add("type");
    		}
    		

    		// Relationship select
    		//
    		for(int i = 0; i < relationshipSelectables.size(); i++)
    		{
    			askedRelationshipList.add(relationshipSelectables.getString(i));
    			selectables_sets[i + selectables.size()] = relationshipSelectables.getString(i);
    		}
    		
    		// Navigation direction
    		//
    		boolean getTo = false;
    		boolean getFrom = true;
    		
    		if (jObjectRequest.containsKey("navigate_to_rel"))
    		{
    			getTo = Boolean.parseBoolean(jObjectRequest.getString("navigate_to_rel"));
    		}   		

    		if (jObjectRequest.containsKey("navigate_from_rel"))
    		{
    			getFrom = Boolean.parseBoolean(jObjectRequest.getString("navigate_from_rel"));
    		}
    		
    		// Expansion level. Default is all levels.
    		//
    		int levelExpand = 0;
    		if (jObjectRequest.containsKey("level"))
    		{
    			String level = jObjectRequest.getString("level");
    			levelExpand = Integer.parseInt(level);
    		}

    		// Need this to get the whole structure
    		//
			DomainObject selectedContextObject = DomainObject.newInstance(ctx, rootPhysicalId); 
    		
    		// Expand the structure
    		//
			MapList structureList = ReqStructureExpander.create(ctx, selectedContextObject, ReqStructureExpander.ExpandKind.BROWSE)
				.withRelTypePattern(relPattern)
				.withObjTypePattern(typePattern)
				.withRelSelects(askedRelationshipList)
				.withObjSelects(askedObjectList)
				.withToDirection(getTo)
				.withFromDirection(getFrom)
				.withExpandLevel(levelExpand)
				.run();
			
			// Require the expanded object itself?
    		//
			if (jObjectRequest.containsKey("withRoot"))
			{
				Map structureObj = selectedContextObject.getInfo(ctx, askedObjectList);
				structureObj.put("level", "0");
				structureList.add(structureObj);
			}

			// Map the leaf node by level first
			//
			ReqStructureUtil.markLeafNodes(structureList, 0);

			// Return the value
			//
			JsonBuilderFactory builderFact = Json.createBuilderFactory(null);
			JsonArrayBuilder structureBuilder = builderFact.createArrayBuilder();

			Map<String, String> companyTitles = new HashMap<String, String>();
			ReqIconUtilities.ReqTypeToIconUrl reqTypeToIconUrl = new ReqIconUtilities.ReqTypeToIconUrl(ctx, ReqIconUtilities.IconType.SMALL);

			for (int childIndex = 0; childIndex < structureList.size(); childIndex++)
			{
				JsonObjectBuilder structureTmpBuilder = builderFact.createObjectBuilder();
				JsonObjectBuilder interfaceTmpBuilder = builderFact.createObjectBuilder();

				Map structureMap = (Map) structureList.get(childIndex);

				for(int i = 0; i < selectables_sets.length; i++)
				{
					if (selectables_sets[i].equalsIgnoreCase("owner") || selectables_sets[i].equalsIgnoreCase("originator"))
					{
						String name = (String) structureMap.get(selectables_sets[i]);
						String fullName = PersonUtil.getFullName(ctx, name);
						JsonObjectBuilder textBuilder = builderFact.createObjectBuilder();
						textBuilder.add("value", name);
						textBuilder.add("displayName", fullName);
						structureTmpBuilder.add(selectables_sets[i], textBuilder);
					}
					else if (selectables_sets[i].equalsIgnoreCase("interface"))
					{
						String name = "";
						if(structureMap.get(selectables_sets[i]) instanceof StringList) {
							StringList ifcList = (StringList) structureMap.get(selectables_sets[i]);
							for (int intI = 0; intI < ifcList.size(); intI++) {
								name += ifcList.get(intI) + ",";
							}
						}
						if(structureMap.get(selectables_sets[i]) instanceof String) {
							name = (String) structureMap.get(selectables_sets[i]);
						}

						interfaceTmpBuilder.add("name", name);
					}
					else if (selectables_sets[i].equalsIgnoreCase("current"))
					{
						String stateName = (String) structureMap.get(selectables_sets[i]);
						String stateDisplayName = RequirementUtilities.getStateNls(ctx, (String) structureMap.get("policy"), stateName, language);
						JsonObjectBuilder stateNameBuilder = builderFact.createObjectBuilder();
						stateNameBuilder.add("value", stateName);
						stateNameBuilder.add("displayName", stateDisplayName);
						structureTmpBuilder.add(selectables_sets[i], stateNameBuilder);
					}
					else if(selectables_sets[i].equalsIgnoreCase("type"))
					{
						String typeName = (String) structureMap.get(selectables_sets[i]);
						String typeDisplayName = RequirementUtilities.getTypeNls(ctx, typeName, language);
						JsonObjectBuilder typeNameBuilder = builderFact.createObjectBuilder();
						typeNameBuilder.add("value", typeName);
						typeNameBuilder.add("displayName", typeDisplayName);
						structureTmpBuilder.add(selectables_sets[i], typeNameBuilder);
					}
					else if(selectables_sets[i].equalsIgnoreCase("organization"))
					{
						String organisationName = (String) structureMap.get(selectables_sets[i]);
						if (companyTitles.isEmpty() || ! companyTitles.containsKey(organisationName))
						{
							companyTitles.put(organisationName, PersonUtil.getCompanyTitleFromName(ctx, organisationName));
						}
						structureTmpBuilder.add(selectables_sets[i], companyTitles.get(organisationName));
					}
					else if(selectables_sets[i].equalsIgnoreCase("attribute[Change Id]"))
					{
						String changeId = (String) structureMap.get(selectables_sets[i]);
						String changeName = "";
						if (!"".equalsIgnoreCase(changeId))
						{
							if (!changeActionNames.containsKey(changeId))
							{
								changeName = TRMBrowsingHelpers.getChangeActionName(ctx, changeId);
								changeActionNames.put(changeId, changeName);
							} else {
								changeName = changeActionNames.get(changeId);
							}
						}
						structureTmpBuilder.add(selectables_sets[i], changeName);
					} 
					else
					{
						String contentType = (String) structureMap.get("attribute[Content Type]");
						if (selectables_sets[i].equals("attribute[Content Data]") && "rtf.gz.b64".equals(contentType))
						{
							InputStream jsonInputStream = ConversionUtil.convert(ctx,
							    null, (String) structureMap.get("attribute[Content Data]"),
 							    ConversionUtil.Format.RTF_GZ_BASE64, ConversionUtil.Format.HTML_PREVIEW);
							String json = ConversionUtil.streamToString(jsonInputStream);
							json = XSSUtil.encodeForHTML(ctx, json);
							structureTmpBuilder.add(selectables_sets[i], json);
						}
						else
						{
							String name = "";
							if(structureMap.get(selectables_sets[i]) instanceof StringList) {
								StringList arrStrings = (StringList) structureMap.get(selectables_sets[i]);
								for (int intI = 0; intI < arrStrings.size(); intI++) {
									name += arrStrings.get(intI) + ",";
								}
								if (name.length() > 0) {
									name = name.substring(0, (name.length() - 1));
								}
							}
							if(structureMap.get(selectables_sets[i]) instanceof String) {
								name = (String) structureMap.get(selectables_sets[i]);
							}

							structureTmpBuilder.add(selectables_sets[i], name);
						}
					}
				}

				// Technically, I can always get the interface / dn if the parameter(value) wants it.
				//
				String iconUrl = reqTypeToIconUrl.get((String)structureMap.get("physicalid"), (String)structureMap.get("type"));

				if (ReqCodeHelpers.nonNullAndNonBlank(iconUrl))
				{
					structureTmpBuilder.add("type_icon_url", iconUrl);
				}

				// Suppress parameters? Default NO.
				if (! suppressParameters)
				{
					String pid = (String) structureMap.get("physicalid");
					if (ReqSchemaUtil.isParameter(ctx, pid))
					{
						interfaceTmpBuilder.add("value", ReqParameterServices.getParameterValues(ctx, pid));
					}

				}

				structureTmpBuilder.add("interface", interfaceTmpBuilder);
				String lastVersion = "FALSE";
				if (((String)structureMap.get("id")).equals((String)structureMap.get("majorid.lastmajorid.bestsofar.id"))) {
					lastVersion = "TRUE";
				}
				structureTmpBuilder.add("LastVersion", lastVersion);
				structureBuilder.add(structureTmpBuilder);
			}

			responseBuilder.add("status", errorCode);
			responseBuilder.add("reports", description);
			responseBuilder.add("results", structureBuilder.build());
		} 
		catch (Exception e) 
		{
			return RequirementUtilities.buildResponseWithNoCache(false, RequirementUtilities.generateErrorMessage("error", e.getMessage())).build();
		}

		// Success. Return data.
		//
	    return RequirementUtilities.buildResponseWithNoCache(true, responseBuilder.build().toString()).build();
	}

    public Response getCustomTypesFunction(@Context HttpServletRequest request, matrix.db.Context ctx, String type) throws Exception 
    {
		JsonObjectBuilder responseBuilder = Json.createObjectBuilder();

    	try {
    		String types = "";
    		String hidden = "";
    		String abs = "";
    		
    		String resultDelimiter = "\u0007";

    		String derivedTypes = MqlUtil.mqlCommand(ctx, "print type $1 select $2 dump $3", new String[]{type, "derivative", resultDelimiter});
    		String derivedHidden = MqlUtil.mqlCommand(ctx, "print type $1 select $2 dump $3", new String[]{type, "derivative.hidden", resultDelimiter});
    		String derivedAbstract = MqlUtil.mqlCommand(ctx, "print type $1 select $2 dump $3", new String[]{type, "derivative.abstract", resultDelimiter});

    		if (derivedTypes != null && !derivedTypes.equalsIgnoreCase("") && !derivedTypes.equalsIgnoreCase("null"))
    		{
				types = type + resultDelimiter + derivedTypes;
				hidden = "FALSE" + resultDelimiter + derivedHidden;
				abs = "FALSE" + resultDelimiter + derivedAbstract;
    		}
    		else
    		{
				types = type;
				hidden = "FALSE";
				abs = "FALSE";
    		}
    		
    		StringList typeList = StringUtil.splitString(types, resultDelimiter);
    		StringList hiddenList = StringUtil.splitString(hidden, resultDelimiter);
    		StringList absList = StringUtil.splitString(abs, resultDelimiter);
    		JsonArrayBuilder typeListBuilder = Json.createArrayBuilder();

    		for (int i = 0; i < typeList.size(); i++)
    		{
    			JsonObjectBuilder typeBuilder = Json.createObjectBuilder();
    			String element = typeList.get(i);
    			String elementHidden = hiddenList.get(i);
    			String elementAbstract = absList.get(i);

    			// There is really just one check I want at this point.
				//
    			if (! elementHidden.equalsIgnoreCase("TRUE"))
    			{
					String elementName = EnoviaResourceBundle.getTypeI18NString(ctx, element, ctx.getLocale().toString());

					typeBuilder.add("value", element);
					typeBuilder.add("label", elementName);
					typeBuilder.add("abstract", elementAbstract);
    				typeListBuilder.add(typeBuilder.build());
    			}

    		}

    		JsonObject csrfToken = ENOCsrfGuard.getCSRFTokenJson_New(ctx, request.getSession());
    		String useENOREQ2D = EnoviaResourceBundle.getProperty(ctx,"emxRequirements.attributemanagement.legacymethod");
    		
    		responseBuilder.add("status", "success");
    		responseBuilder.add("reports", "");
    		responseBuilder.add("results", typeListBuilder.build());
    		responseBuilder.add("csrf", csrfToken);
    		responseBuilder.add("useENOREQ2D", useENOREQ2D);
		} catch (Exception e) {
			return RequirementUtilities.buildResponseWithNoCache(false, RequirementUtilities.generateErrorMessage("error", e.getMessage())).build();
		}
	    return RequirementUtilities.buildResponseWithNoCache(true, responseBuilder.build().toString()).build();

    }    
}
