package com.lanvebex.requirements.rest.authoring;

import com.lanvebex.enovia.webapps.richeditor.util.JsonUtil;
import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.requirements.ReqChangeUtil;
import com.lanvebex.requirements.ReqConstants;
import com.lanvebex.requirements.ReqSchemaUtil;
import com.lanvebex.requirements.ReqServices;
import com.lanvebex.requirements.UnifiedAutonamingServices;
import com.lanvebex.requirements.rest.TRMRestService;
import com.lanvebex.requirements.rest.util.RequirementUtilities;
import com.lanvebex.requirements.util.ReqContentUtil;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.ENOCsrfGuard;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.StringUtil;
import com.matrixone.apps.domain.util.i18nNow;
import com.matrixone.apps.framework.ui.UIUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import matrix.db.BusinessObject;
import matrix.db.Policy;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/util")
public class TRMSwym extends TRMRestService {
    private static final XLogger _log = XLoggerFactory.getXLogger("REQWebServices");
    private static final String X_DS_CSRFTOKEN = "X-DS-CSRFTOKEN";

    /**
     * Returns the non-hidden derivatives of the Requirement type (the type itself included)
     * with their translated labels.
     */
    @Path("/types")
    @GET
    public Response getCustomTypes(@Context HttpServletRequest request,
            @Context HttpServletResponse response, @PathParam("Requirement") String requirement)
            throws Exception {
        matrix.db.Context context = null;
        try {
            context = getAuthenticatedContext(request, false);
            context.setApplication("TRM");

            return getCustomTypesFunction(request, context, "Requirement");
        } catch (Exception e) {
            RequirementUtilities.shutdownContext(context);
            return RequirementUtilities.buildResponseWithNoCache(false,
                    RequirementUtilities.generateErrorMessage("error", e.getMessage()))
                    .build();
        } finally {
            if (context != null) {
                RequirementUtilities.shutdownContext(context);
            }
        }
    }


    /**
     * Returns the field description of the given type; the field list is currently always empty.
     */
    @Path("/types/{type}")
    @GET
    public Response getCustomObject(@Context HttpServletRequest request,
            @Context HttpServletResponse response,    @PathParam("type") String type)
            throws Exception {
        matrix.db.Context context = null;
        try {
            context = getAuthenticatedContext(request, false);
            context.setApplication("TRM");

           JsonObjectBuilder fieldBuilder = Json.createObjectBuilder();

           try{
               String mqlResult = MqlUtil.mqlCommand(context,"print type $1 select $2 dump $3", new String[]{type, "derivative", "\u0007"});
               String mqlResulthidden = MqlUtil.mqlCommand(context, "print type $1 select $2 dump $3", new String[]{type, "derivative.hidden", "\u0007"});
               String mqlResultabstract = MqlUtil.mqlCommand(context,"print type $1 select $2 dump $3", new String[]{type, "derivative.abstract", "\u0007"});
               String NewtypeName = "";
               String Newhidden = "";
               String NewAbstract = "";
               
               if (mqlResult != null && !mqlResult.equalsIgnoreCase("") && !mqlResult.equalsIgnoreCase("null")) { 
                  // the type has derivatives
                  System.out.println("mqlResult is not null");
                  NewtypeName = type  + "\u0007" + mqlResult;
                  Newhidden = "FALSE" + "\u0007" + mqlResulthidden;
                  NewAbstract = "FALSE" + "\u0007" + mqlResultabstract;

                  System.out.println("mqlResult is not null = " + NewtypeName);
               } else {
                  NewtypeName = type;
                  Newhidden = "FALSE";
                  NewAbstract = "FALSE";
                  System.out.println("mqlResult is null");
                  System.out.println("mqlResult is null = " + NewtypeName);

               }

               fieldBuilder.add("fields", Json.createArrayBuilder().build());
        }catch(Exception e){
           System.out.println("ERREUR ERREUR");
           return RequirementUtilities.buildResponseWithNoCache(false, RequirementUtilities.generateErrorMessage("error", e.getMessage())
                    ).build();
        }
            Response.ResponseBuilder rb = RequirementUtilities
                    .buildResponseWithNoCache(true, fieldBuilder.build().toString());

            rb.type("application/json");
            rb.header("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate");
            rb.header("Content-Language", "Fr");

            if (ENOCsrfGuard.isCSRFEnabled(context)) {
                Map csrfTokenMap = ENOCsrfGuard.getCSRFTokenMap(context, request.getSession());
                rb.header(X_DS_CSRFTOKEN,
                        (String) csrfTokenMap.get((String) csrfTokenMap.get("csrfTokenName")));
            }
            return rb.build();

        } catch (Exception e) {
            RequirementUtilities.shutdownContext(context);
            return RequirementUtilities.buildResponseWithNoCache(false,
                    RequirementUtilities.generateErrorMessage("error", e.getMessage()))
                    .build();
        } finally {
            if (context != null) {
                RequirementUtilities.shutdownContext(context);
            }
        }
    }


    /**
     * Creates an object of the type given in the body.
     *
     * Example input:
     * {
     * "title": "Title",
     * "type": "VPLM Test Set",
     * "owner": "user1",
     * "vault": "eService Production"
     * }
     *
     * Example output:
     * {
     * "result": {
     * "object_id": "eea5615b95bc0133710ff78a7577af5b",
     * "object_name": "TSET-0001"
     * }
     * }
     */
    @POST
    @Path("/types")
    public Response createCustomObject(@Context HttpServletRequest request,
            @Context HttpServletResponse response,
            String bodyText) throws Exception {
        try {
            JsonObject jsonobj = JsonUtil.buildJsonObj(bodyText);
            return createObjectWithCustomInputs(request, response,  jsonobj.getString("type"), bodyText);
        } catch (Exception e) {
            return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage())).build();
        }
    }

    /**
     * Authenticates the request with the CSRF header and creates an object of the given type.
     */
    public Response createObjectWithCustomInputs(@Context HttpServletRequest request,
            @Context HttpServletResponse response,
            @PathParam("type") String type,  String bodyText) throws Exception {
        matrix.db.Context context = null;
        JsonObject body = null;
        String language = request.getHeader("Accept-Language");
        if(null == language || language.isEmpty()) {
            language = "en";
        }
        try {
            Map result = null;
            try {
                result = authenticateAndValidateByCSRFHeader(request, bodyText);
            } catch (Exception e) {
                return Response.status(Response.Status.UNAUTHORIZED)
                               .entity(RequirementUtilities.generateErrorMessage("Failed to authenticate the request",
                                                                   e.getMessage())).build();
            }
            context = (matrix.db.Context) result.get("context");
            context.setApplication("TRM");
            
            body = (JsonObject) result.get("body");
            return createFunctionWithCustomInputs(context, type, body, language);
        } catch (Exception e) {
            if (context != null) {
                 ContextUtil.abortTransaction(context);
                RequirementUtilities.shutdownContext(context);
            }
            return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage())).build();
        } finally {
            if (context != null) {
                RequirementUtilities.shutdownContext(context);
            }
        }

    }

    public Response createFunctionWithCustomInputs(matrix.db.Context context,String type,JsonObject body,String language) throws Exception {
        JsonObjectBuilder jOutput = Json.createObjectBuilder();
        String location;
        DomainObject mxObj;
        try {

            ContextUtil.startTransaction(context, true);

			   mxObj = createWithCustomInputs(context, body, type, language);

        if (body.containsKey("content")) {
           if(!body.isNull("content")) {   

              String content = body.getString("content");
              if (content != null) {               
                 ReqContentUtil.saveContent(context, mxObj.getId(context), ReqContentUtil.ContentType.HTML, content);
              }
           }
        }  

			
			//get result
			StringList sList = new StringList();
			sList.add("physicalid");
			sList.add(DomainConstants.SELECT_ID);
			sList.add(DomainConstants.SELECT_NAME);
			Map oMapReq = mxObj.getInfo(context, sList);
			
			String objectId = (String)oMapReq.get("id");
			
			ContextUtil.commitTransaction(context);

			//Creation du JSON result
			JsonObjectBuilder rb = Json.createObjectBuilder(); 
			location = new URI(null, null, "" + "/" + type + "/" + objectId, null).toString();

			rb.add("object_id", JsonUtil.getJsonVal((String)oMapReq.get("physicalid")));
			rb.add("object_name", JsonUtil.getJsonVal((String)oMapReq.get("name")));

			jOutput.add("result",rb.build());


        } catch (Exception e) {
            if (context != null) {
                 ContextUtil.abortTransaction(context);
            }
            return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage())).build();
        }
        return Response.created(URI.create(location)).entity(jOutput.build().toString()).type("application/json").build();

    }

		
	/**
	  * Creates a new object with no content
	  * Sample JSON POST data:
	  * {
       *    "title": "BirdTSET",
       *    "type": "VPLM Test Set",
       *    "owner": "user1",
       *    "vault": "eService Production"
       *  }
	  *
	  * @param context the eMatrix <code>Context</code> object 
	  */

	private DomainObject createWithCustomInputs(matrix.db.Context context,JsonObject body,String type,String language) throws Exception {
	        String  name = null;
		 String owner, vault;
        String policy;
		DomainObject mxObj = new DomainObject();

        String changeId = null;
        
        // Get the context of the change action 
        // and add the object to the context and the change action
        if(context.getCustomData("Change Id") != null) {
    	    changeId = context.getCustomData("Change Id");
        }
        		
		if (body.containsKey("name")) {
			name = body.getString("name");
		}

		if (body.containsKey("vault")) {
			vault = body.getString("vault");
		} else {
			vault = context.getVault().getName();
		}
		if (body.containsKey("policy")) {
			policy = body.getString("policy");
		} else {
		    String policyName = ReqServices.getCustomDefaultPolicy(context, type);

			if (null != policyName && !policyName.isEmpty()) {
                policy = ReqSchemaUtil.getSchemaProperty(context, policyName);
		} else {
                policy = mxObj.getDefaultPolicy(context, type);
			}
		}

		if (body.containsKey("owner")) {
			owner = body.getString("owner");
		} else {
			owner = context.getUser();
		}
		
		String rev = getDefaultRevision(context, policy);
		
		if (isA(name)){
			// check it does not exist yet in 3DX
			BusinessObject bo = new BusinessObject(type, name, rev, vault);
			if (bo.exists(context)){
				mxObj.setId(UnifiedAutonamingServices.createObjectWithAutoName(context, type, policy, rev, vault));
			}
			else{
				mxObj.createObject(context, type, name, rev, policy, vault);
				
			}
		} else {
			mxObj.setId(UnifiedAutonamingServices.createObjectWithAutoName(context,type, policy, rev,  vault));
		}
		mxObj.setOwner(context, owner);
		//Default title is typeNls + the autoname suffix
		String separator = UnifiedAutonamingServices.getAutonameSeparator(context);
		String newname = mxObj.getInfo(context, DomainConstants.SELECT_NAME);
		int endIndex = newname.lastIndexOf(separator);
		String autoname = newname.substring(++endIndex);

		String title3dx = "";
		
		
	     if (body.containsKey("title")) {
	            title3dx = body.getString("title");
	           } else {
                   title3dx = RequirementUtilities.getTypeNls(context, type, language) + autoname;
	           }	      
	     
		mxObj.setAttributeValue(context, "Title", title3dx);
		
        /*
         *  The new object must be added to the active change action
         */
        if (UIUtil.isNotNullAndNotEmpty(changeId) ) {
        	ReqChangeUtil.SetChangeActionContext(changeId,context);
            String sMessageId;
			try {
				sMessageId = LWCServices.beginUserfact(context, "MODIFY", "");
    			List<LWCEvent> eventList = new ArrayList<LWCEvent>(1);

				if (null != sMessageId) {
    				eventList.add(new LWCEvent(mxObj.getInfo(context, "physicalid"), false, "Create", ""));
    			}
    			
    			LWCServices.logEvents(context, eventList);    			
    			LWCServices.endUserfact(context);
			} catch (MatrixException e) {
				e.printStackTrace();
				throw e;
			}
        }

		return mxObj;
	}
	
	public Response getCustomTypesFunction(@Context HttpServletRequest request, matrix.db.Context context, String type)
			throws Exception {
		
		JsonObjectBuilder jOutput = Json.createObjectBuilder();

		try {
			String mqlResult = MqlUtil.mqlCommand(context, "print type $1 select $2 dump $3", new String[]{type, "derivative", "\u0007"});
			String mqlResulthidden = MqlUtil.mqlCommand(context, "print type $1 select $2 dump $3", new String[]{type, "derivative.hidden", "\u0007"});
			String mqlResultabstract = MqlUtil.mqlCommand(context, "print type $1 select $2 dump $3", new String[]{type, "derivative.abstract", "\u0007"});
			System.out.println("ines the try of getCustomTypesFunction");
			String NewtypeName;
			String Newhidden;
			String NewAbstract;

			if (mqlResult != null && !mqlResult.equalsIgnoreCase("") && !mqlResult.equalsIgnoreCase("null")) {
				// the type has derivatives
				System.out.println("mqlResult is not null");
				NewtypeName = type + "\u0007" + mqlResult;
				Newhidden = "FALSE" + "\u0007" + mqlResulthidden;
				NewAbstract = "FALSE" + "\u0007" + mqlResultabstract;
				System.out.println("mqlResult is not null = " + NewtypeName);
			} else {
				System.out.println("mqlResult is null");
				NewtypeName = type;
				Newhidden = "FALSE";
				NewAbstract = "FALSE";
				System.out.println("mqlResult is null = " + NewtypeName);
			}

			StringList slTypeName = StringUtil.splitString(NewtypeName, "\u0007");
			StringList slHidden = StringUtil.splitString(Newhidden, "\u0007");
			StringUtil.splitString(NewAbstract, "\u0007");

	        JsonArrayBuilder results = Json.createArrayBuilder();     
	        
	        for(int i = 0 ; i < slTypeName.size() ; i++) {
	        	JsonObjectBuilder value = Json.createObjectBuilder();
	        	String typeName = slTypeName.get(i);
	        	// hidden types are not offered
	        	if(!slHidden.get(i).equalsIgnoreCase("TRUE")) {
	        		String typeNls = EnoviaResourceBundle.getTypeI18NString(context, typeName, context.getLocale().toString());
	        		value.add("value", typeName);
	        		value.add("label", typeNls);
	        		results.add(value.build());
	        	}
	        	System.out.println("results = " + results);
	        }
			jOutput.add("status", "success");
			jOutput.add("results", results.build());
		} catch (Exception e) {
			System.out.println("ERREUR ERREUR");
			return RequirementUtilities.buildResponseWithNoCache(false, RequirementUtilities.generateErrorMessage("error", e.getMessage()))
                    .build();
		}

		String output = jOutput.build().toString();
		System.out.println("normalement tout va bien ici = "
				+ RequirementUtilities.buildResponseWithNoCache(true, output).build());
		return RequirementUtilities.buildResponseWithNoCache(true, output).build();
	}	

    @POST
    @Path("/{type}/create")
    public Response createObject(@Context HttpServletRequest request,
            @Context HttpServletResponse response, @PathParam("type") String type,
            String bodyText) throws Exception {
        String json ="";
        matrix.db.Context context = null;
        String language = request.getHeader("Accept-Language");
        JsonObject body = null;

        try {
            Map result = null;
            try {
                result = authenticateAndValidate(request, bodyText);
            } catch (Exception e) {
                return Response.status(Response.Status.UNAUTHORIZED)
                               .entity(RequirementUtilities.generateErrorMessage("Failed to authenticate the request",
                                                                   e.getMessage())).build();
            }
            context = (matrix.db.Context) result.get("context");
            context.setApplication("TRM");
        
            body = (JsonObject) result.get("body");
            return createFunction(context, type, body, language);
        } catch (Exception e) {
            if (context != null) {
                 ContextUtil.abortTransaction(context);
                RequirementUtilities.shutdownContext(context);
            }
            return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage())).build();
        } finally {
            if (context != null) {
                RequirementUtilities.shutdownContext(context);
            }
        }
    }

    public Response createFunction(matrix.db.Context context,String type,JsonObject body,String language) throws Exception {
        JsonObjectBuilder jOutput = Json.createObjectBuilder();
        String location;
        DomainObject mxObj;
        try {

            ContextUtil.startTransaction(context, true);

			String status = "success";

			   mxObj = create(context, body, type, language);
        
                if (body.containsKey("attributes")) {
                   if(!body.isNull("attributes")) {   
                      mxObj = editObject(context, body.getJsonArray("attributes"), mxObj, null);
                   }
                }
			
			//get result
			StringList sList = new StringList();

			sList.add("physicalid");
			sList.add(DomainConstants.SELECT_ID);
			sList.add(DomainConstants.SELECT_NAME);
			sList.add("type");
            sList.add("revision");
			sList.add(DomainConstants.SELECT_ATTRIBUTE_TITLE);
			sList.add("current.access[read]");
			sList.add("type.kindof");
			sList.add("type.derived");

			sList.add(ReqConstants.SELECT_KINDOF_REQUIREMENT_SPECIFICATION);

			Map oMapReq = mxObj.getInfo(context, sList);

			ContextUtil.commitTransaction(context);

            JsonObjectBuilder jObjReq = Json.createObjectBuilder();

			for (int k = 0; k < sList.size(); k++) {                                
                if(sList.get(k).equalsIgnoreCase("type.kindof")){              
                    String kindOf = (String) oMapReq.get(sList.get(k));
                    String specKindOf = (String) oMapReq.get(ReqConstants.SELECT_KINDOF_REQUIREMENT_SPECIFICATION);
                    if(kindOf.equalsIgnoreCase("DOCUMENTS") && specKindOf.equalsIgnoreCase("TRUE")) {                     
                        kindOf = ReqSchemaUtil.getRequirementSpecificationType(context);
                    }
                    jObjReq.add(sList.get(k), kindOf);                  
                } else if(sList.get(k).equalsIgnoreCase(DomainConstants.SELECT_TYPE)){
                    String t = (String) oMapReq.get(sList.get(k));
                    String tN = RequirementUtilities.getTypeNls(context, t, language);
                    
                    JsonObjectBuilder jObjTypes = Json.createObjectBuilder();
                    jObjTypes.add("value", t);
                    jObjTypes.add("displayName", tN);
                    
                    
                    jObjReq.add(sList.get(k), jObjTypes.build());
                             
                } else {                                        
                    jObjReq.add(sList.get(k), JsonUtil.getJsonVal((String)oMapReq.get(sList.get(k))));
               }                                
            }                        

			String objectId = (String)oMapReq.get("id");
            
            location = new URI(null, null, "" + "/" + type + "/" + objectId, null).toString();


           jOutput.add("status", status);
           jOutput.add("reports", "");
           jOutput.add("results", jObjReq.build());
        } catch (Exception e) {
            if (context != null) {
                 ContextUtil.abortTransaction(context);
            }
            return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage())).build();
        }
        return Response.created(URI.create(location)).entity(jOutput.build().toString()).type("application/json").build();

    }

	private DomainObject create(matrix.db.Context context, JsonObject body,String type, String language) throws Exception {
	        String  name = null;
		 String owner, vault;
        String policy;
		DomainObject mxObj = new DomainObject();

        String changeId = null;
        
        // Get the context of the change action 
        // and add the object to the context and the change action
        if(context.getCustomData("Change Id") != null) {
    	    changeId = context.getCustomData("Change Id");
        }
        		
		if (body.containsKey("name")) {
			name = body.getString("name");
		}

		if (body.containsKey("vault")) {
			vault = body.getString("vault");
		} else {
			vault = context.getVault().getName();
		}
		if (body.containsKey("policy")) {
			policy = body.getString("policy");
		} else {
		    String policyName = ReqServices.getCustomDefaultPolicy(context, type);

			if (null != policyName && !policyName.isEmpty()) {
                policy = ReqSchemaUtil.getSchemaProperty(context, policyName);
            } else {
                policy = mxObj.getDefaultPolicy(context, type);
			}
		}

		if (body.containsKey("owner")) {
			owner = body.getString("owner");
		} else {
			owner = context.getUser();
		}
		
		String rev = getDefaultRevision(context, policy);
		
		if (isA(name)){
			// check it does not exist yet in 3DX
			BusinessObject bo = new BusinessObject(type, name, rev, vault);
			if (bo.exists(context)){
				mxObj.setId(UnifiedAutonamingServices.createObjectWithAutoName(context, type, policy, rev, vault));
			}
			else{
				mxObj.createObject(context, type, name, rev, policy, vault);
				
			}
		} else {
			mxObj.setId(UnifiedAutonamingServices.createObjectWithAutoName(context,type, policy, rev,  vault));
		}
		mxObj.setOwner(context, owner);
		//Title must be typeNls + digit concatenate
		String separator = UnifiedAutonamingServices.getAutonameSeparator(context);
		String newname = mxObj.getInfo(context, DomainConstants.SELECT_NAME);
		int endIndex = newname.lastIndexOf(separator);
		String autoname = newname.substring(++endIndex);
	     
     	mxObj.setAttributeValue(context, "Title", RequirementUtilities.getTypeNls(context, type, language) + autoname);
		
        /*
         *  The new object must be added to the active change action
         */
        if (UIUtil.isNotNullAndNotEmpty(changeId) ) {
        	ReqChangeUtil.SetChangeActionContext(changeId,context);
            String sMessageId;
			try {
				sMessageId = LWCServices.beginUserfact(context, "MODIFY", "");
    			List<LWCEvent> eventList = new ArrayList<LWCEvent>(1);

				if (null != sMessageId) {
    				eventList.add(new LWCEvent(mxObj.getInfo(context, "physicalid"), false, "Create", ""));
    			}
    			
    			LWCServices.logEvents(context, eventList);    			
    			LWCServices.endUserfact(context);
			} catch (MatrixException e) {
				e.printStackTrace();
				throw e;
			}
        }

		return mxObj;
	}

	/**
	  * Updates the object with the given attributes
	  * Sample JSON data:
	  * {"attributes": [
	  *  {
	  *    "name":"Title",
	  *    "value":"MyRequirement3"
	  *  },
	  *  {
	  *    "name":"Status",
	  *    "value":"Active"
	  *  },
	  *  {
	  *     "name":"description",
	  *     "value":"...blablabla..."
	  *  }]}
	  *
	  * @param context the eMatrix <code>Context</code> object
	  */
	private DomainObject editObject(matrix.db.Context context, JsonArray attributes,DomainObject mxObj,String changeId) throws Exception {
		String name = null;
		String value = null;      
        String contentType = null;                
        String content = null;
       
		for (int i =0; i<attributes.size(); i++ ){
			JsonObject attributeObj = attributes.getJsonObject(i);
			name = attributeObj.getString("name");
			value = attributeObj.getString("value");             
            System.out.println("name: " + name + " value: " + value);
			if (name.equalsIgnoreCase("name")) {
				mxObj.setName(context, value);
			} else if(name.equalsIgnoreCase("description")) {
				mxObj.setDescription(context, value);
			} else if(name.contains("Content")) {
                            switch(name) {
                               case "Content Data": 
                                  content = value;
                                  break;
                               case "Content Type": 
                                  contentType = value;                                  
                                  break; 
                               default:
                                  break;
                            }
                } else {
				mxObj.setAttributeValue(context, name, value);
			}
		}
            if(Objects.nonNull(contentType) && Objects.nonNull(content)) {
                	Optional contentTypeOptional = ReqContentUtil.asContentType(contentType);
                    
                    if (contentTypeOptional.isPresent()) {
                          ReqContentUtil.saveContent(context, mxObj.getId(context), (ReqContentUtil.ContentType)contentTypeOptional.get(), content);
                    }
                }
                
                if (UIUtil.isNotNullAndNotEmpty(changeId) ) {        		            		   
				try {
					String sMessageId = LWCServices.beginUserfact(context, "MODIFY", "");
					List<LWCEvent> eventList = new ArrayList<LWCEvent>(1);

					if (null != sMessageId) {
						eventList.add(new LWCEvent(mxObj.getInfo(context, "physicalid"), false, "Update", ""));
					}

					LWCServices.logEvents(context, eventList);
					LWCServices.endUserfact(context);
				} catch (MatrixException e) {
					e.printStackTrace();
				}
                }
		return mxObj;
	}

	/*
	 * Get the default revision of the given policy
	 */
	private String getDefaultRevision(matrix.db.Context context, String policyName)
	{
		String revision = null;

		Policy policy = new Policy(policyName);
		try {
			policy.open(context);
			if(policy.hasMajorSequence(context))
				revision = policy.getFirstInMajorSequence(context);
			else if(policy.hasSequence(context))
				revision = policy.getFirstInMinorSequence(context);

			policy.close(context);
		} catch (MatrixException e) {
			revision = "";
		}
		return revision;
	}

	/**
	 * Returns whether the input is not null, not empty and not the text "null".
	 *
	 * @param input String input parameter.
	 */
	private boolean isA(String input) {
		if (input != null && !input.equalsIgnoreCase("")
				&& !input.equalsIgnoreCase("null")) {
			return true;
		} else {
			return false;
		}
	}

	@Path("/{type}/{typevalue}")
	private Response FakeResponse() {
		return null;
	}

	/**
	 * Get accessible Collaborative Space.
	 * Returns the user's roles on the collaborative spaces.
	 */
	@Path("/collabspace")
	@GET
	@Deprecated
	public Response listCollaborativeSpace(@Context HttpServletRequest request, @PathParam("type") String type) {
		matrix.db.Context context = getAuthenticatedContext(request, false);
		try {
			return listCollaborativeSpaceWContext(context, request,  type);
		} finally {
			RequirementUtilities.shutdownContext(context);
		}
	}

	public Response listCollaborativeSpaceWContext(matrix.db.Context context, HttpServletRequest request, String type) {
		try {
			try {
				System.out.println("in the method listcoll");
				RequirementUtilities.checkLicenseRequirements(context);
			} catch (Exception e) {
				System.out.println("NO LICENSE");
				return Response.ok().entity("{\"results\":  []}").build();
			}
			JsonObjectBuilder jGetRet = Json.createObjectBuilder();
			JsonArrayBuilder roleTab = Json.createArrayBuilder();
		        
				String result = MqlUtil.mqlCommand(context, "print person $1 select $2 dump $3", new String[]{context.getUser(), "assignment", "|"} );
				
				if(!result.isEmpty()) {
					for (String elem : result.split("\\|")) {
						if(elem.startsWith("ctx::")) {
						  String[] values = elem.split("[.]");
						  
						  // Only role.organization.collabspace assignments are of interest
						  if(values.length == 3) {
						  String role = values[0].replaceAll("ctx::", "");
						  String niceType = values[1];
						  String name = values[2];
						
						
						  System.out.println( role +  niceType +  name);
						  
						  String roleNLS = i18nNow.getRoleI18NString(role, context.getLocale().getLanguage());
						  
						  if ("VPLMProjectLeader".equals(role) 
								  || "VPLMCreator".equals(role) 
								  || "VPLMRequirementManager".equals(role)) {
						  JsonObjectBuilder jCollabSpace = Json.createObjectBuilder();
						  jCollabSpace.add("label", name);
						  jCollabSpace.add("name", role+"."+niceType	+ "."+name	);
                                // Translate role informations.                                        
						  jCollabSpace.add("title", roleNLS	+ "."+niceType	+ "."+name	);
						  if((elem.equals("ctx::"+context)))
						  {
							  jCollabSpace.add("selected","true");  
						  }
		
						  roleTab.add(jCollabSpace.build());
						  }
						  }
						}
		            }
		        }
            
		jGetRet.add("results", roleTab);
    	Response.ResponseBuilder builder = Response.ok().entity(jGetRet.build().toString());
    	if(ENOCsrfGuard.isCSRFEnabled(context)){    		
			Map csrfTokenMap = ENOCsrfGuard.getCSRFTokenMap(context, request.getSession());      			      	
			builder.header(X_DS_CSRFTOKEN, (String)csrfTokenMap.get((String)csrfTokenMap.get("csrfTokenName")));
    	}
		return builder.build();

	} catch (MatrixException e) {
		System.out.println("ERROR 1");
	String message =  e.getMessage();
		JsonObjectBuilder output = Json.createObjectBuilder();
		output.add("error", message);
		output.add("success", Boolean.FALSE.toString().toLowerCase());
		return Response.ok(output.build().toString()).build();

	} catch (Exception e) {
		System.out.println("ERROR 2");
	String message =  e.getMessage();

	return Response.ok().entity(Json.createObjectBuilder().add("error", Objects.toString(message, "")).add("results", "").add("success", Boolean.FALSE.toString().toLowerCase()).build().toString()).build();
	}
	}
	
	
    @Override
    @SuppressWarnings("rawtypes")
    protected Map authenticateAndValidateByCSRFHeader(HttpServletRequest request, String body) throws Exception {
        
        Map map = new HashMap();

        matrix.db.Context context = getAuthenticatedContext(request, true);
        
        try {
            RequirementUtilities.checkLicenseRequirements(context);
        
            JsonObject bodyObj = JsonUtil.buildJsonObj(body);
        
            String csrfTokenName = "ENO_CSRF_TOKEN";
            String csrfTokenValue = request.getHeader("X-DS-CSRFTOKEN");
        
            ENOCsrfGuard.validateRequest(context, request.getSession(), csrfTokenName, csrfTokenValue);

            map.put("context", context);
            map.put("body", bodyObj);
        } catch (Exception e) {
            // No context reaches the caller on a failure, so it is shut down here.
            RequirementUtilities.shutdownContext(context);
            throw e;
        }

        return map;
    }
}
