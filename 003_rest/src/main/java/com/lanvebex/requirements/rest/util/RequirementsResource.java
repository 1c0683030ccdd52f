/*
 * Serves session and preference data to the requirements client: per-type tree display settings, a
 * named expression's value, and TRC session details with the user's company. Two of the GET
 * endpoints authenticate the request into a matrix context tagged with the TRM application before
 * reading, then wrap the data as status plus results in JSON. The TRC session id is state shared
 * through the HTTP session: the POST stores it under TRC_SESSION_ID and the TRCSessionInfo GET
 * reads it back, giving an empty id if no POST has run in that session.
 */
package com.lanvebex.requirements.rest.util;

import com.lanvebex.enovia.webapps.richeditor.util.JsonUtil;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.requirements.PreferenceServices;
import com.lanvebex.requirements.ReqSchemaUtil;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.framework.ui.UIUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;

/**
 * Session and preference endpoints for the app. Every error response is a 500 whose message is the
 * exception text.
 */
@Path("/res")
public class RequirementsResource extends RestService {


    /* REST API for the TRM  App */
    @GET
    @Path("/preferences/displayname")
    public Response getDisplayName(@Context HttpServletRequest request) {
        JsonObjectBuilder jsonObjBuilder = Json.createObjectBuilder();
        matrix.db.Context context = null;
        try {


        	context = authenticate(request);
            context.setApplication("TRM");

            JsonObjectBuilder resultsBuilder = Json.createObjectBuilder();

            // Each of the five types is resolved through ReqSchemaUtil and its tree display
            // setting read; the type name itself becomes the key in results, so the client finds
            // each setting by schema type name.
            String reqgrouptype = PreferenceServices.getTreeDisplaySettings(context,ReqSchemaUtil.getRequirementGroupType(context));
            String reqspectype = PreferenceServices.getTreeDisplaySettings(context,ReqSchemaUtil.getRequirementSpecificationType(context));
            String reqtype = PreferenceServices.getTreeDisplaySettings(context,ReqSchemaUtil.getRequirementType(context));
            String chaptertype = PreferenceServices.getTreeDisplaySettings(context,ReqSchemaUtil.getChapterType(context));
            String commenttype = PreferenceServices.getTreeDisplaySettings(context,ReqSchemaUtil.getCommentType(context));

            resultsBuilder.add(ReqSchemaUtil.getRequirementGroupType(context), JsonUtil.getJsonVal(reqgrouptype));
            resultsBuilder.add(ReqSchemaUtil.getRequirementSpecificationType(context), JsonUtil.getJsonVal(reqspectype));
            resultsBuilder.add(ReqSchemaUtil.getRequirementType(context), JsonUtil.getJsonVal(reqtype));
            resultsBuilder.add(ReqSchemaUtil.getChapterType(context), JsonUtil.getJsonVal(chaptertype));
            resultsBuilder.add(ReqSchemaUtil.getCommentType(context), JsonUtil.getJsonVal(commenttype));

            jsonObjBuilder.add("status", "success");
            // reports is always an empty string here; only results carries data.
            jsonObjBuilder.add("reports", "");
            jsonObjBuilder.add("results", JsonUtil.getJsonVal(resultsBuilder.build()));


        }catch (Exception e) {
            return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage())).build();
        }
        
        return Response.ok(jsonObjBuilder.build().toString(), MediaType.APPLICATION_JSON).build();
        
    }

    @GET
    @Path("/TRCSessionInfo")
    public Response getTRCSessionInfo(@Context HttpServletRequest request) {
    	JsonObjectBuilder jsonObjBuilder = Json.createObjectBuilder();
        JsonObjectBuilder resultsBuilder = Json.createObjectBuilder();
		matrix.db.Context context = null;
		try {
			// Unlike the other GETs, this one gets its context through getAuthenticatedContext and
			// does not set the TRM application.
			context = getAuthenticatedContext(request, false);
			
            // The company comes from the user's company id; its name and primary key are read by
            // two separate getInfo calls.
            DomainObject dmoCompany = DomainObject.newInstance(context, PersonUtil.getUserCompanyId(context));
            String companyName = dmoCompany.getInfo(context, "name");
            String companyId = dmoCompany.getInfo(context, DomainConstants.SELECT_PRIMARY_KEY);

			// getSession() creates a session if none exists, so a first call returns an empty
			// TRCSessionId rather than failing.
			HttpSession session = request.getSession();
			String trcSessionId = (String)session.getAttribute("TRC_SESSION_ID");
			
			trcSessionId = (trcSessionId != null) ? trcSessionId : "";

			resultsBuilder.add("TRCSessionId", trcSessionId);
			resultsBuilder.add("companyName", companyName);
			resultsBuilder.add("companyId", companyId);

            jsonObjBuilder.add("status", "success");
            jsonObjBuilder.add("results", JsonUtil.getJsonVal(resultsBuilder.build()));
            
	        return Response.ok(jsonObjBuilder.build().toString(), MediaType.APPLICATION_JSON).build();

		} catch (Exception e) {
            return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage())).build();
		}
    	
    }    
    
    @POST
    @Path("/TRCSessionId")
    public Response setTRCSessionid(@Context HttpServletRequest request, String theJSONDataString) {
    	// The session is obtained before the body check, so even a rejected request creates a
    	// session if none exists.
    	HttpSession session = request.getSession();
        // A null or empty body gets a fixed error message without any JSON parsing.
        if (UIUtil.isNotNullAndNotEmpty(theJSONDataString))
        {
	    	try {
				JsonReader reader = Json.createReader(new StringReader(theJSONDataString));
				JsonObject jsonObject = reader.readObject();
	        	// getString throws if sessionId is absent or not a JSON string, which lands in the
	        	// catch below.
	        	session.setAttribute("TRC_SESSION_ID", jsonObject.getString("sessionId"));
	            return Response.ok("{\"status\":\"success\"}", MediaType.APPLICATION_JSON).build();
	    	}catch (Exception e) {
	            return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage())).build();
	        }
	        
        }
        else 
        {
            return Response.serverError().entity("{\"status\":\"error\", \"message\":\"blank session id.\"}").build();
        }
    }        
    
    /* REST API for the TRM  App */
    @GET
    @Path("/preferences/reqconfig/{expressionName}")
    public Response getExpressionValue(@Context HttpServletRequest request,@PathParam("expressionName") String expressionName) {
        JsonObjectBuilder jsonObjBuilder = Json.createObjectBuilder();
        matrix.db.Context context = null;
        try {
			context = authenticate(request);
            context.setApplication("TRM");
            
            JsonObjectBuilder resultsBuilder = Json.createObjectBuilder();
            
			String mql = "print expression $1 select $2 dump";
			// Any expression name taken from the path is read with the same parameterized print
			// expression query used for the TRC settings, and the raw MQL output is returned as
			// value.
			String value = MqlUtil.mqlCommand(context,mql,new String[] {expressionName, "value"});

            
            resultsBuilder.add("value", value);
            
            jsonObjBuilder.add("status", "success");
            jsonObjBuilder.add("results", JsonUtil.getJsonVal(resultsBuilder.build()));
    	   
        } catch (Exception e) {
            return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage())).build();
        }        	
        
        return Response.ok(jsonObjBuilder.build().toString(), MediaType.APPLICATION_JSON).build();

    }    

}
