/*
 * Serves read-only JSON lookups under /dictionary for PLM objects, relationships and attribute
 * definitions. Each endpoint gets an authenticated context from the request, runs its reads inside
 * a transaction, commits, and shuts the context down in a finally block; on failure it aborts the
 * transaction and returns a generated error message. Both /info endpoints pass comma-separated ids
 * and selects to the public fetchObjects, which opens its own transaction and picks one of two
 * private overloads: one returns only the requested selectables, enriched with display names and
 * shared caches, and the other returns a fixed general set plus every attribute. The /linkstatus
 * endpoint hands the parsed request to a link status operation and wraps either its result or its
 * exception in a LinkStatusResponse.
 */
package com.lanvebex.requirements.rest.browsing;

import com.lanvebex.enovia.webapps.richeditor.util.JsonUtil;
import com.lanvebex.requirements.ReqCodeHelpers;
import com.lanvebex.requirements.ReqConstants;
import com.lanvebex.requirements.ReqParameterServices;
import com.lanvebex.requirements.ReqRevisionServices;
import com.lanvebex.requirements.ReqSchemaUtil;
import com.lanvebex.requirements.reqOperations.interfaces.IReqLinkStatusOperation;
import com.lanvebex.requirements.rest.TRMRestService;
import com.lanvebex.requirements.rest.browsing.linkstatus.LinkStatusRequest;
import com.lanvebex.requirements.rest.browsing.linkstatus.LinkStatusResponse;
import com.lanvebex.requirements.rest.util.CustomerAttributeUtilities;
import com.lanvebex.requirements.rest.util.ReqIconUtilities;
import com.lanvebex.requirements.rest.util.RequirementUtilities;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.StringUtil;
import com.matrixone.apps.domain.util.i18nNow;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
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

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.AttributeType;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Requirements Web Services: Attribute Dictionary.
 * Returns attribute information of specific physical ids during Get and Post calls.
 */
@Path("/dictionary")
public class TRMGetAttributes extends TRMRestService {

    /**
     * Used only by the select-based fetchObjects, to trace the last-version lookup and to log the
     * pid whose lookup failed.
     */
    private static final XLogger _log = XLoggerFactory.getXLogger("REQWebServices");

    /**
     * Returns each line of an object's history as an item with the full line plus an action, day
     * and time cut out of that line. The line must contain "- user" and "time:", and the text
     * after "time:" must split on spaces into at least three tokens. If it does not, substring or
     * get throws, and the whole request fails with a server error rather than skipping the line.
     */
    @Path("/history/{pid}")
    @GET
    @Deprecated
    public Response getHistory(@Context HttpServletRequest request,
            @Context HttpServletResponse response,
            @PathParam("pid") String pid) {

        // Created before the try so that the success response can be built after the finally block
        // has already shut the context down.
        JsonObjectBuilder jsonHistItems = Json.createObjectBuilder();
        matrix.db.Context context = null;

        try {
            context = getAuthenticatedContext(request, false);

            // setup json reponse fields up regardless of history found
            JsonArrayBuilder jsonHistoryArray = Json.createArrayBuilder();
            // getHistory, getAttributeTreeOrder, attributeInfo and getAttributeRange pass true
            // here, while fetchObjects and getLinkStatus pass false.
            ContextUtil.startTransaction(context, true);

            DomainObject requirement = new DomainObject(pid);
            StringList history = requirement.getHistory(context);

            // For each history line
            for (int i = 0; i < history.size(); i++) {
                JsonObjectBuilder jsonArrayItem = Json.createObjectBuilder();
                String line = history.get(i);
                // Stay empty only when the split yields nothing, so those items carry empty day
                // and time strings.
                String day = "";
                String time = "";

                // Extract Action from history line
                String action = line.substring(0, line.indexOf("- user"));
                // Parse Date and time info
                String timeText = line.substring(line.indexOf("time:") + "time:".length(), line.length());
                StringList timearray = StringUtil.split(timeText, " ");
                if (timearray != null && timearray.size() > 0) {
                    day = timearray.get(0);
                    // With a time tail that splits into A, B and C, day becomes "A" and time
                    // becomes "B C". Tokens after the third are dropped.
                    time = timearray.get(1) + " " + timearray.get(2);
                }

                jsonArrayItem.add("description", JsonUtil.getJsonVal(line));
                jsonArrayItem.add("action", JsonUtil.getJsonVal(action));
                jsonArrayItem.add("day", JsonUtil.getJsonVal(day));
                jsonArrayItem.add("time", JsonUtil.getJsonVal(time));

                jsonHistoryArray.add(jsonArrayItem.build());
            }

            // Committed only after every line has been parsed, so one unparsable line produces no
            // partial result.
            ContextUtil.commitTransaction(context);
            jsonHistItems.add("status", "success");
            jsonHistItems.add("reports", "");
            jsonHistItems.add("results", jsonHistoryArray.build());
        } catch (Exception e) {
            // Context is still null when authentication itself threw, and then there is no
            // transaction to abort.
            if (context != null) {
                ContextUtil.abortTransaction(context);
            }
            // Returning from inside catch still runs the finally block, so the context is shut
            // down on the error path as well.
            return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage()))
                    .build();
        } finally {
            if (context != null) {
                RequirementUtilities.shutdownContext(context);
            }
        }
        return Response.ok(jsonHistItems.build().toString(), "application/json").build();
    }

    /**
     * Retrieves the tree order attribute of relationships.
     * @param request    the servlet request.
     * @param response   the servlet response.
     * @param pids       comma separated relationship ids
     * @return a response containing the result of the operation.
     */
    @Path("/treeOrder")
    @GET
    public Response getAttributeTreeOrder(@Context HttpServletRequest request,
            @Context HttpServletResponse response,
            @DefaultValue("") @QueryParam("pid") String pids) {

        // Every id in the comma-separated pid parameter is treated as a relationship id, and the
        // call returns one tree order value per id in input order.
        matrix.db.Context context = null;

        try {
            context = getAuthenticatedContext(request, false);

            // defaults
            JsonObjectBuilder jsonResponse = Json.createObjectBuilder();
            JsonArrayBuilder jsonObjectArray = Json.createArrayBuilder();
            // One builder is used for every relationship, and each pass writes the same
            // "attribute[TreeOrder]" key before building.
            JsonObjectBuilder jsonObject = Json.createObjectBuilder();
            String results = null;

            // if pids are provided, build an array of objects and fetch info
            // otherwise, return an error
            if (!pids.equalsIgnoreCase("")) {
                StringList pidArray = StringUtil.split(pids, ",");

                ContextUtil.startTransaction(context, true);
                for (int i = 0; i < pidArray.size(); i++) {
                    String pid = pidArray.get(i);
                    DomainRelationship relationship = new DomainRelationship(pid);
                    // Looked up on each pass even though the attribute name does not depend on the
                    // relationship.
                    String treeOrderAttribute = ReqSchemaUtil.getTreeOrderAttribute(context);
                    jsonObject.add("attribute[TreeOrder]",
                            relationship.getAttributeValues(context, treeOrderAttribute).getValue());
                    jsonObjectArray.add(jsonObject.build());
                }
                ContextUtil.commitTransaction(context);
                jsonResponse.add("status", "success");
                jsonResponse.add("reports", "");
                jsonResponse.add("results", jsonObjectArray.build());
                results = jsonResponse.build().toString();
            } else {
                return Response.serverError()
                        .entity(RequirementUtilities.generateErrorMessage("error", "At least one physicalid must be passed!"))
                        .build();
            }
            // Success goes through the no-cache response helper, unlike getHistory, which builds a
            // plain ok response.
            return RequirementUtilities.buildResponseWithNoCache(true, results).build();
        } catch (Exception e) {
            e.printStackTrace();
            if (context != null) {
                ContextUtil.abortTransaction(context);
            }
            return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage()))
                    .build();
        } finally {
            if (context != null) {
                RequirementUtilities.shutdownContext(context);
            }
        }
    }

    /**
     * Retrieves information, such as attribute values, from PLM Objects.
     * The attributes are specified by the request parameter "select".
     * @param request    the servlet request.
     * @param response   the servlet response.
     * @param pids       PLM Object pids
     * @param selectStmt Select clause, specifying attributes to retrieve.
     * @return a response containing the result of the operation.
     */
    @Path("/info")
    @GET
    public Response getInfo(@Context HttpServletRequest request,
            @Context HttpServletResponse response,
            @DefaultValue("") @QueryParam("pid") String pids,
            @DefaultValue("") @QueryParam("select") String selectStmt) {

        JsonObjectBuilder jsonReadInfo = Json.createObjectBuilder();
        matrix.db.Context context = null;

        try {
            context = getAuthenticatedContext(request, false);
            // The raw Accept-Language header is passed down for display name lookups. It is null
            // when the client sends no such header.
            String lang = request.getHeader("Accept-Language");

            // fetchObjects starts and commits its own transaction and builds its own error
            // response, so this method only owns the context and releases it in finally.
            return fetchObjects(context, pids, selectStmt, lang);
        } catch (Exception e) {
            e.printStackTrace();
            if (context != null) {
                ContextUtil.abortTransaction(context);
            }
            return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage()))
                    .build();
        } finally {
            if (context != null) {
                RequirementUtilities.shutdownContext(context);
            }
        }
    }

    /**
     * Retrieves information, such as attribute values, for PLM Objects.
     * The attributes are specified by the request parameter "select".
     * Object physical ids and select statements are passed in the post body as a json object
     * @param request    the servlet request.
     * @param response   the servlet response.
     * @return a response containing the result of the operation.
     */
    @Path("/info")
    @POST
    public Response getBatchInfo(@Context HttpServletRequest request,
            @Context HttpServletResponse response,
            String strJsonParam) {

        matrix.db.Context context = null;
        try {
            context = getAuthenticatedContext(request, false);
            String lang = request.getHeader("Accept-Language");

            // The POST body must be a JSON object with a string "pid" holding comma-separated ids.
            // A missing or non-string "pid" makes getString throw, and the request ends as a
            // server error.
            JsonObject requestJsonParam = JsonUtil.buildJsonObj(strJsonParam);
            String pid = requestJsonParam.getString("pid");
            // Stays empty when "select" is absent, which makes fetchObjects use the full attribute
            // variant instead of the select variant.
            String select = "";
            if (requestJsonParam.containsKey("select")) {
                select = requestJsonParam.getString("select");
            }
            return fetchObjects(context, pid, select, lang);
        } catch (Exception e) {
            e.printStackTrace();
            if (context != null) {
                ContextUtil.abortTransaction(context);
            }
            return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage()))
                    .build();
        } finally {
            if (context != null) {
                RequirementUtilities.shutdownContext(context);
            }
        }
    }

    /**
     * Works in three stages so that a client fault and a server fault give different statuses. A
     * bad body or failed authentication gives 400. A bad link status request also gives 400. A
     * failure in the operation itself still gives 200, with the error carried inside the response
     * body.
     */
    @Path("/linkstatus")
    @POST
    public Response getLinkStatus(
            @Context HttpServletRequest request,
            @Context HttpServletResponse response,
            String strJsonParam) throws Exception {
        // Declared outside the try blocks because the stages below share these values.
        matrix.db.Context context = null;
        String language = null;
        JsonObject requestJsonParam = null;
        LinkStatusRequest linkStatusRequest = null;
        LinkStatusResponse linkStatusResponse = null;
        try {
            context = getAuthenticatedContext(request, false);
            language = request.getHeader("Accept-Language");
            requestJsonParam = JsonUtil.buildJsonObj(strJsonParam);
        } catch (Exception ex) {
            // Each early return releases the context itself, because only the last try has a
            // finally that does so.
            RequirementUtilities.shutdownContext(context);
            String errMsg = "The client sent an invalid request, such as lacking required request body or parameter";
            return Response.status(Response.Status.BAD_REQUEST).entity(RequirementUtilities.generateErrorMessage(errMsg,
                    ex.getMessage())).build();
        }
        try {
            // Turns the parsed JSON into a direction and the input ids that the operation below
            // consumes.
            linkStatusRequest = LinkStatusRequest.fromJsonObject(requestJsonParam);
        } catch (Exception ex) {
            RequirementUtilities.shutdownContext(context);
            String errMsg = "The client sent an invalid request, such as lacking required request body or parameter";
            return Response.status(Response.Status.BAD_REQUEST).entity(RequirementUtilities.generateErrorMessage(errMsg,
                    ex.getMessage())).build();
        }
        try {
            // Started only after both parsing stages succeed, so a 400 reply never leaves a
            // transaction open.
            ContextUtil.startTransaction(context, false);
            // The operation is built from the context, given the requested direction, and run over
            // the input ids. Its result is then localized using the Accept-Language header.
            linkStatusResponse = LinkStatusResponse.create(
                    IReqLinkStatusOperation.create(context)
                            .withDirection(linkStatusRequest.direction)
                            .process(linkStatusRequest.inputIds)
                    , language);
            // The operation may already have ended the transaction, so commit is guarded on it
            // still being active.
            if (ContextUtil.isTransactionActive(context)) {
                ContextUtil.commitTransaction(context);
            }
        } catch (Exception ex) {
            if (ContextUtil.isTransactionActive(context)) {
                ContextUtil.abortTransaction(context);
            }
            // The exception replaces a normal result, and the client still receives a 200 response
            // with this error-shaped body.
            linkStatusResponse = LinkStatusResponse.create(ex, language);
        } finally {
            if (Objects.nonNull(context)) {
                RequirementUtilities.shutdownContext(context);
            }
        }
        return Response.ok(linkStatusResponse.toJsonObject().toString(), "application/json").build();
    }

    /**
     * Fetch objects on behalf of the public REST APIs
     * @param context
     * @param pids
     * @param selectStatement
     * @param acceptLanguage
     * @return
     */
    public Response fetchObjects(matrix.db.Context context,
            String pids,
            String selectStatement,
            String acceptLanguage) {

        // Never obtains or releases the context: the calling endpoint owns it and must shut it
        // down after this returns, on success and on failure.
        JsonObjectBuilder jsonResponse = Json.createObjectBuilder();
        try {
            JsonArrayBuilder jsonObjectArray = null;

            // An empty id string gives a server error before any transaction is started.
            if (pids.equalsIgnoreCase("")) {
                return Response.serverError()
                        .entity(RequirementUtilities.generateErrorMessage("error", "At least one physicalid must be passed!"))
                        .build();
            }

            StringList pidList = StringUtil.split(pids, ",");
            StringList selectStmt = null;

            // Without a select list, selectStmt stays null, and that null chooses the full
            // attribute variant below.
            if (!selectStatement.equalsIgnoreCase("")) {
                selectStmt = StringUtil.split(selectStatement, ",");
            }

            // Both private variants run inside this one transaction, which is committed only after
            // every id has been read.
            ContextUtil.startTransaction(context, false);
            if (Objects.nonNull(selectStmt)) {
                jsonObjectArray = fetchObjects(context, pidList, selectStmt, acceptLanguage);
            } else {
                jsonObjectArray = fetchObjects(context, pidList, acceptLanguage);
            }

            ContextUtil.commitTransaction(context);
            jsonResponse.add("status", "success");
            jsonResponse.add("reports", "");
            // The results are an array with one object per id, in the order the ids were given.
            jsonResponse.add("results", jsonObjectArray.build());
        } catch (Exception e) {
            e.printStackTrace();
            if (context != null) {
                ContextUtil.abortTransaction(context);
            }
            // Failures come back through the no-cache helper with false, unlike the endpoints,
            // which use Response.serverError directly.
            return RequirementUtilities.buildResponseWithNoCache(false, RequirementUtilities.generateErrorMessage("error", e.getMessage())).build();
        }
        return RequirementUtilities.buildResponseWithNoCache(true, jsonResponse.build().toString()).build();
    }

    /**
     * Returns the attribute definition details for each comma-separated attribute name, keyed by
     * the name as it was requested.
     */
    @Path("/attributeInfo")
    @GET
    public Response attributeInfo(@Context HttpServletRequest request,
            @Context HttpServletResponse response,
            @DefaultValue("") @QueryParam("attributes") String attributes) {

        JsonObjectBuilder jsonResponse = Json.createObjectBuilder();
        matrix.db.Context context = null;
        try {
            context = getAuthenticatedContext(request, false);
            String lang = request.getHeader("Accept-Language");

            // An empty default parameter reaches the loop as whatever StringUtil.split returns for
            // "".
            StringList attributeList = StringUtil.split(attributes, ",");
            JsonObjectBuilder jsonAttributeInfos = Json.createObjectBuilder();

            ContextUtil.startTransaction(context, true);
            AttributeType attType = null;
            for (Iterator itr = attributeList.iterator(); itr.hasNext();) {
                String actAttribute = (String) itr.next();
                // Each attribute is tried on its own, so an unknown name is printed and left out
                // of the results instead of failing the whole request.
                try {
                    attType = new AttributeType(actAttribute);
                    attType.open(context);
                    // Converts the opened definition to JSON in the caller's language, which is
                    // why it runs between open and close.
                    jsonAttributeInfos.add(actAttribute, CustomerAttributeUtilities.getAttributeInfo(context, attType, lang));
                    attType.close(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ContextUtil.commitTransaction(context);
            jsonResponse.add("status", "success");
            jsonResponse.add("reports", "");
            jsonResponse.add("results", jsonAttributeInfos.build());
        } catch (Exception e) {
            if (context != null) {
                ContextUtil.abortTransaction(context);
            }
            return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage()))
                    .build();
        } finally {
            if (context != null) {
                RequirementUtilities.shutdownContext(context);
            }
        }
        return Response.ok(jsonResponse.build().toString(), "application/json").build();
    }

    /**
     * Returns the allowed range values of one attribute as a map from each translated label to its
     * stored value.
     */
    @Path("/attributerange/{attributeName}")
    @GET
    public Response getAttributeRange(@Context HttpServletRequest request,
            @Context HttpServletResponse response,
            @PathParam("attributeName") String attName) {

        JsonObjectBuilder jsonResponse = Json.createObjectBuilder();
        matrix.db.Context context = null;
        try {
            context = getAuthenticatedContext(request, false);
            String lang = request.getHeader("Accept-Language");

            JsonArrayBuilder jsonArray = Json.createArrayBuilder();

            ContextUtil.startTransaction(context, true);
            AttributeType attType = new AttributeType(attName);
            attType.open(context);
            StringList range = attType.getChoices();
            // Translates the choices into the request language. The loop below pairs the two lists
            // by index, so it relies on both being in the same order and on the translated list
            // not being longer than the raw one.
            StringList i18nRange = i18nNow.getAttrRangeI18NStringList(attName, range, lang);
            JsonObjectBuilder sRange = Json.createObjectBuilder();
            for (int i = 0; i < i18nRange.size(); i++) {
                // If two choices translate to the same label, the later add replaces the earlier
                // pair, so only one stored value stays under that label.
                sRange.add(i18nRange.get(i), range.get(i));
            }
            // The results array holds a single element, which is the map serialized as a JSON
            // string rather than as a nested object.
            jsonArray.add(sRange.build().toString());
            attType.close(context);
            ContextUtil.commitTransaction(context);
            jsonResponse.add("status", "success");
            jsonResponse.add("reports", "");
            jsonResponse.add("results", jsonArray.build());
        } catch (Exception e) {
            if (context != null) {
                ContextUtil.abortTransaction(context);
            }
            return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage()))
                    .build();
        } finally {
            if (context != null) {
                RequirementUtilities.shutdownContext(context);
            }
        }
        return Response.ok(jsonResponse.build().toString(), "application/json").build();
    }

    /**
     * Fetch objects on behalf of the REST APIs and return the requested selectables
     * of each object in a {@link JsonArrayBuilder}.
     *
     * @param context The Context to execute the call with.
     * @param pids    The physical ids of the objects to fetch
     * @param select  The selectables to fetch.
     * @return The fetched information
     * @throws Exception Thrown if an error occurs.
     */
    private JsonArrayBuilder fetchObjects(matrix.db.Context context, List<String> pids, List<String> select, String acceptLanguage)
            throws Exception {
        Objects.requireNonNull(context);
        Objects.requireNonNull(pids);
        Objects.requireNonNull(select);

        // Serves as the select name read on each object and as the output key under which that
        // object's interface names are reported.
        final String SELECT_INTERFACE = "interface";
        final String selectKindOfRequirementSpec = ReqConstants.SELECT_KINDOF_REQUIREMENT_SPECIFICATION;
        // Drops duplicate selects while keeping the caller's order, and the output keys follow
        // that order.
        Set<String> reqdSelectSet = new LinkedHashSet<String>(select);

        // add select fields for kindof supplementing the regular kindof select
        if (reqdSelectSet.contains("type.kindof")) {
            reqdSelectSet.add("type");
            reqdSelectSet.add("type.derived");
            reqdSelectSet.add(selectKindOfRequirementSpec);
        }

        // Always added, so policy, cestamp and id show up in every object even when not requested;
        // policy is also needed to translate the current state.
        reqdSelectSet.add("policy");
        reqdSelectSet.add("cestamp");
        reqdSelectSet.add("id");

        // These caches live for one call and are shared by all ids, so repeated owners, types,
        // companies and states among the objects are resolved once.
        HashMap<String, String> objectNameCache = new HashMap<>();
        HashMap<String, String> objectTypeNlsCache = new HashMap<>();
        HashMap<String, String> objectCompanyCache = new HashMap<>();
        // Keyed by the pair of state and policy, because the same state name can have a different
        // display name under another policy.
        HashMap<AbstractMap.SimpleEntry<String, String>, String> stateNlsCache = new HashMap<>();

        // Built once and reused for every id in the loop.
        ReqIconUtilities.ReqTypeToIconUrl smallIconUrlLookup =
                new ReqIconUtilities.ReqTypeToIconUrl(context, ReqIconUtilities.IconType.SMALL);
        ReqIconUtilities.ReqTypeToIconUrl largeIconUrlLookup =
                new ReqIconUtilities.ReqTypeToIconUrl(context, ReqIconUtilities.IconType.LARGE);

        // gather information and add to the result array
        JsonArrayBuilder objectListBuilder = Json.createArrayBuilder();

        for (String pid : pids) {
            DomainObject currentObj = new DomainObject(pid);
            // Read separately because the icon lookups below need the type whether or not the
            // caller selected it.
            String type = currentObj.getInfo(context, "type");
            // Values come back as lists keyed by select name, and any select missing from the map
            // is handled by the interface check below.
            Map<String, StringList> fullInfo = currentObj.getInfo(context, ReqCodeHelpers.asStringList(reqdSelectSet), ReqCodeHelpers.asStringList(reqdSelectSet));
            // Lists the object's interfaces. They decide which missing selects can still be
            // fetched, and they fill the "name" entry of the interface block.
            StringList ifLst = currentObj.getInfoList(context, SELECT_INTERFACE);
            // create a new json object for the each object's information.
            JsonObjectBuilder foundObjectBuilder = Json.createObjectBuilder();
            String interfaces = String.join(",", ifLst);
            JsonObjectBuilder interfaceBuilder = Json.createObjectBuilder();
            interfaceBuilder.add("name", interfaces);

            for (String sel : reqdSelectSet) {
                StringList infoValues = fullInfo.get(sel);

                //Attributes which are not being part of interface are ignored upfront.
                if (Objects.isNull(infoValues)) {
                    // Each interface of the object is matched on its own.
                    for (String ifName : ifLst) {
                        ifName = ifName.trim();
                        if (!"".equalsIgnoreCase(ifName)) {
                            sel = sel.trim();
                            if (sel.contains("attribute[" + ifName)) {
                                foundObjectBuilder.add(sel, currentObj.getInfo(context, sel));
                                break;
                            }
                        }
                    }
                    // Missing selects skip the display name handling below, even when they were
                    // fetched through an interface.
                    continue;
                }

                // Multi-valued results are joined with commas, so the list [a, b] becomes "a,b"
                // before any name lookup.
                String infoValueString = String.join(",", infoValues);
                // Returns the person name as value plus a full display name, resolved once per
                // distinct name in this call.
                if (sel.equalsIgnoreCase("owner") || sel.equalsIgnoreCase(DomainConstants.ATTRIBUTE_ORIGINATOR)) {
                    if (!objectNameCache.containsKey(infoValueString)) {
                        objectNameCache.put(infoValueString, PersonUtil.getFullName(context, infoValueString));
                    }

                    JsonObjectBuilder nlsInfoBuilder = Json.createObjectBuilder();
                    nlsInfoBuilder.add("value", infoValueString);
                    nlsInfoBuilder.add("displayName", objectNameCache.get(infoValueString));

                    foundObjectBuilder.add(sel, nlsInfoBuilder.build());
                } else if (sel.equalsIgnoreCase("type")) {
                    if (!objectTypeNlsCache.containsKey(infoValueString)) {
                        objectTypeNlsCache.put(infoValueString,
                                RequirementUtilities.getTypeNls(context, infoValueString, acceptLanguage));
                    }

                    JsonObjectBuilder nlsInfoBuilder = Json.createObjectBuilder();
                    nlsInfoBuilder.add("value", infoValueString);
                    nlsInfoBuilder.add("displayName", objectTypeNlsCache.get(infoValueString));

                    foundObjectBuilder.add(sel, nlsInfoBuilder.build());
                } else if (sel.equalsIgnoreCase("type.kindof")) {
                    String typeKindofvalue = infoValueString;
                    String isKindofRequirementSpecValue = fullInfo.get(selectKindOfRequirementSpec).get(0);
                    if (typeKindofvalue.equalsIgnoreCase("DOCUMENTS") && isKindofRequirementSpecValue.equalsIgnoreCase("TRUE")) {
                        typeKindofvalue = ReqSchemaUtil.getRequirementSpecificationType(context);
                    }

                    foundObjectBuilder.add(sel, typeKindofvalue);
                } else if (sel.equalsIgnoreCase("organization")) {

                    if (!objectCompanyCache.containsKey(infoValueString)) {
                        objectCompanyCache.put(infoValueString,
                                PersonUtil.getCompanyTitleFromName(context, infoValueString));
                    }

                    foundObjectBuilder.add(sel, objectCompanyCache.get(infoValueString));
                } else if (sel.equalsIgnoreCase("attribute[Change Id]")) {
                    String changeName = "";
                    if (!"".equalsIgnoreCase(infoValueString)) {
                        changeName = TRMBrowsingHelpers.getChangeActionName(context, infoValueString);
                    }

                    foundObjectBuilder.add(sel, changeName);
                } else if (sel.equalsIgnoreCase("current")) {
                    String state = infoValueString;
                    String policy = fullInfo.get("policy").get(0);
                    AbstractMap.SimpleEntry<String, String> statePolicyKey =
                            new AbstractMap.SimpleEntry<>(state, policy);
                    if (!stateNlsCache.containsKey(statePolicyKey)) {
                        stateNlsCache.put(statePolicyKey, RequirementUtilities.getStateNls(context, policy, state, acceptLanguage));
                    }
                    JsonObjectBuilder nlsInfoBuilder = Json.createObjectBuilder();
                    nlsInfoBuilder.add("value", state);
                    nlsInfoBuilder.add("displayName", stateNlsCache.get(statePolicyKey));

                    foundObjectBuilder.add(sel, nlsInfoBuilder.build());
                } else {
                    foundObjectBuilder.add(sel, infoValueString);
                }
            }

            // Interface values avail as a block
            foundObjectBuilder.add(SELECT_INTERFACE, interfaceBuilder.build());

            // Flag whether the object is its own last version
            String lastVersionPid = null;
            // A failed last-version lookup is only logged. The pid then stays null and the object
            // is reported as not being its last version.
            try {
                lastVersionPid = ReqRevisionServices.getLastVersionPid(context, pid);
                _log.debug("TRMGetAttributes - fetchObjects - AFTER getLastVersionPid call - getLastVersionPid: {}",
                        lastVersionPid);
            } catch (Exception findLatestEx) {
                _log.error("TRMGetAttributes - fetchObjects - Exception - currentPid: {}", pid);
                findLatestEx.printStackTrace();
            }

            // TRUE only when the last version found is this very pid.
            boolean isLastVersion = Objects.nonNull(lastVersionPid) && lastVersionPid.equals(pid);
            foundObjectBuilder.add("LastVersion", isLastVersion ? "TRUE" : "FALSE");

            // Retrieve icons map info
            String icon16x16 = smallIconUrlLookup.get(pid, type);
            if (ReqCodeHelpers.nonNullAndNonBlank(icon16x16)) {
                foundObjectBuilder.add("type_icon_url", icon16x16);
            }

            String icon32x32 = largeIconUrlLookup.get(pid, type);
            if (ReqCodeHelpers.nonNullAndNonBlank(icon32x32)) {
                foundObjectBuilder.add("thumbnails", icon32x32);
            }

            // For parameter objects, the parameter values are written under the same "interface"
            // key, and this later add replaces the interface block added above.
            if (ReqSchemaUtil.isParameter(context, pid)) {
                // add parameter values
                foundObjectBuilder.add(SELECT_INTERFACE, ReqParameterServices.getParameterValues(context, pid));
            }

            objectListBuilder.add(foundObjectBuilder.build());
        }
        return objectListBuilder;
    }

    /**
     * Fetch objects on behalf of the REST APIs and return a {@link JsonArrayBuilder}.
     * This variant returns a full json object with all related attributes.
     *
     * @param context The Context to execute the call with.
     * @param pids    The physical ids of the objects to fetch
     * @return The fetched information
     * @throws Exception Thrown if an error occurs.
     */
    private JsonArrayBuilder fetchObjects(matrix.db.Context context, List<String> pids, String acceptLanguage)
            throws Exception {
        // Needs no select list: it returns the fixed general fields plus every attribute of each
        // object.
        Objects.requireNonNull(context);
        Objects.requireNonNull(pids);

        // These general fields are read in one call, and attributes with the same names are
        // dropped below so that no key is written twice.
        List<String> generalSelect = Arrays.asList(
                "name",
                "type",
                DomainConstants.SELECT_ORIGINATOR,
                "revision",
                "description"
        );

        HashMap<String, String> objectNameCache = new HashMap<>();

        ReqIconUtilities.ReqTypeToIconUrl smallIconUrlLookup =
                new ReqIconUtilities.ReqTypeToIconUrl(context, ReqIconUtilities.IconType.SMALL);
        ReqIconUtilities.ReqTypeToIconUrl largeIconUrlLookup =
                new ReqIconUtilities.ReqTypeToIconUrl(context, ReqIconUtilities.IconType.LARGE);

        // gather information and add to the result array
        JsonArrayBuilder objectListBuilder = Json.createArrayBuilder();

        for (String pid : pids) {
            DomainObject currentObj = new DomainObject(pid);
            // Kept for the icon lookups, apart from the type value that appears in the general
            // fields.
            String type = currentObj.getInfo(context, "type");

            Map<String, String> fullInfo = currentObj.getInfo(context, ReqCodeHelpers.asStringList(generalSelect));

            // get all attribute values
            Set<Map.Entry<String, Object>> attributes = currentObj.getAttributeMap(context).entrySet().stream()
                    .filter(entry -> !generalSelect.contains(entry.getKey()) &&
                            !entry.getKey().equals(DomainConstants.ATTRIBUTE_ORIGINATOR))
                    .collect(Collectors.toSet());

            // create a new json object for the each object's information.
            JsonObjectBuilder foundObjectBuilder = Json.createObjectBuilder();

            // process the general information attributes
            for (Map.Entry<String, String> entry : fullInfo.entrySet()) {
                String sel = entry.getKey();
                String infoValue = entry.getValue();

                // Skips an "id" entry if one appears in the general map.
                if (sel.equals("id")) {
                    // skip the id, we don't use it
                    continue;
                }

                // The originator gets a value plus a full name, and is written under the attribute
                // name instead of the select name so clients see one key for it in both variants.
                if (sel.equals(DomainConstants.SELECT_ORIGINATOR)) {
                    if (!objectNameCache.containsKey(infoValue)) {
                        objectNameCache.put(infoValue, PersonUtil.getFullName(context, infoValue));
                    }

                    JsonObjectBuilder nlsInfoBuilder = Json.createObjectBuilder();
                    nlsInfoBuilder.add("value", infoValue);
                    nlsInfoBuilder.add("displayName", objectNameCache.get(infoValue));

                    sel = sel.equals(DomainConstants.SELECT_ORIGINATOR) ? DomainConstants.ATTRIBUTE_ORIGINATOR : sel;
                    foundObjectBuilder.add(sel, nlsInfoBuilder.build());
                } else {
                    foundObjectBuilder.add(sel, infoValue);
                }
            }

            // process the attributes
            for (Map.Entry<String, Object> entry : attributes) {
                String attrName = entry.getKey();
                Object infoValue = entry.getValue();

                // Single values are written as strings and list values as JSON arrays. A value of
                // any other type is left out of the object.
                if (infoValue instanceof String) {
                    foundObjectBuilder.add(attrName, (String) infoValue);
                } else if (infoValue instanceof StringList) {
                    // convert to an array of values
                    foundObjectBuilder.add(attrName,
                            TRMBrowsingHelpers.buildJsonArray((StringList) infoValue));
                }
            }

            // Retrieve icons map info
            String icon16x16 = smallIconUrlLookup.get(pid, type);
            if (ReqCodeHelpers.nonNullAndNonBlank(icon16x16)) {
                foundObjectBuilder.add("type_icon_url", icon16x16);
            }

            String icon32x32 = largeIconUrlLookup.get(pid, type);
            if (ReqCodeHelpers.nonNullAndNonBlank(icon32x32)) {
                foundObjectBuilder.add("thumbnails", icon32x32);
            }

            // This variant writes no interface block, so for parameter objects "interface" holds
            // only the parameter values.
            if (ReqSchemaUtil.isParameter(context, pid)) {
                // add value of parameter
                foundObjectBuilder.add("interface", ReqParameterServices.getParameterValues(context, pid));
            }

            // One object per id, added in the order the ids were given.
            objectListBuilder.add(foundObjectBuilder.build());
        }
        return objectListBuilder;
    }
}
