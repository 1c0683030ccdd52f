/*
 * Administrator REST endpoints that switch the requirement types between linear and non-linear
 * versioning, report the versioning mode in effect, and toggle the legacy coverage-link logic. The
 * POST endpoints pass through authenticateAndValidate, require an admin context, write inside one
 * transaction and shut the context down on every path after authentication. The status GET only
 * opens an authenticated context and reads, for each of five types, two IPML properties plus the
 * state of one trigger-parameter object. It then classifies them as Hybrid NLV, Full NLV, Linear
 * or Inconsistent, testing for the value sets that activation and deactivation write.
 */
package com.lanvebex.requirements.rest.authoring;

import com.lanvebex.requirements.ReqCoverageLinkSettings;
import com.lanvebex.requirements.rest.TRMRestService;
import com.lanvebex.requirements.rest.util.RequirementUtilities;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MqlUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/admin")
public class TRMAdmin extends TRMRestService {

    private static final XLogger _log = XLoggerFactory.getXLogger("REQWebServices");

    /**
     * Selects which value set nlvManagement writes; only DEACTIVATION is tested for, so ACTIVATION
     * is the else branch.
     */
    public static enum NLVCommand {
        ACTIVATION, DEACTIVATION
    }

    /**
     * Get NLV Status
     *
     * @param request
     *            (authorization is mandatory in the header)
     * @param response
     * @return JSON Response
     * @throws Exception
     */
    @Path("/types/NLVStatus")
    @GET
    public Response nlvStatus(@Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception {
        _log.info("TRMAdmin - nlvStatus - Status of NLV stack (Off/Full/Hybrid) for TRM types");
        // Delegates to getNLVStatus, which runs neither the CSRF check nor the administrator check
        // that the POST endpoints require.
        return getNLVStatus(request, response);
    }

    /**
     * Activation of NLV Hybrid Stack
     *
     * @param request
     *            (authorization is mandatory in the header)
     * @param response
     * @return JSON Response
     * @throws Exception
     */
    @Path("/types/NLVActivation")
    @POST
    public Response nlvActivation(@Context HttpServletRequest request, @Context HttpServletResponse response, String payLoad)
            throws Exception {
        _log.info("TRMAdmin - nlvActivation - activation of NLV Hybrid stack for TRM types");
        // The payload must carry a CSRF token (see authenticateAndValidate); its other content is
        // not read for this command.
        return nlvManagement(request, response, payLoad, NLVCommand.ACTIVATION);
    }

    /**
     * Deactivation of NLV Hybrid Stack
     *
     * @param request
     *            (authorization is mandatory in the header)
     * @param response
     * @return JSON Response
     * @throws Exception
     */
    @Path("/types/NLVDeactivation")
    @POST
    public Response nlvDeactivation(@Context HttpServletRequest request, @Context HttpServletResponse response, String payLoad)
            throws Exception {
        _log.info("TRMAdmin - nlvDeactivation - deactivation of NLV Hybrid stack for TRM types");
        // Same flow as activation; only the mode changes the values written.
        return nlvManagement(request, response, payLoad, NLVCommand.DEACTIVATION);
    }

    /**
     * Enables or disables the legacy coverage link logic.
     *
     * @param request
     *            (authorization is mandatory in the header)
     * @param response
     * @param payLoad
     *            JSON body holding the boolean "activate"
     * @return JSON Response
     * @throws Exception
     */
    @Path("/CoverageLinks/legacyLogic")
    @POST
    public Response setLegacyCoverageLinks(@Context HttpServletRequest request, @Context HttpServletResponse response, String payLoad) throws Exception {
        // Each failure stage has its own answer. Authentication or CSRF failure gives 401, and so
        // does a non-admin caller, after the context is shut down. A missing or non-boolean
        // "activate" gives 400, and a failure while saving the setting still gives 200 with
        // "status":"error" in the body.
        Map contextAndBody = null;
        try {
            contextAndBody = authenticateAndValidate(request, payLoad);
        } catch (Exception e) {
            return Response.status(Response.Status.UNAUTHORIZED).entity(RequirementUtilities.generateErrorMessage("Failed to authenticate the request", e.getMessage())).build();
        }
        matrix.db.Context context = null;
        try {
            context = (matrix.db.Context) contextAndBody.get("context");
            // Returning on this branch skips the finally below, so the context opened by
            // authenticateAndValidate is shut down here.
            if (!RequirementUtilities.isAdminContext(context)) {
                throw new Exception("Error user can not be identified as an administrator");
            }
        } catch (Exception e) {
            RequirementUtilities.shutdownContext(context);
            return Response.status(Response.Status.UNAUTHORIZED).entity(RequirementUtilities.generateErrorMessage("Failed to authenticate the request", e.getMessage())).build();
        }
        boolean bActivate;
        try {
            JsonObject payload = (JsonObject) contextAndBody.get("body");
            // JsonObject.getBoolean throws when the key is absent or not a JSON boolean, so
            // {"activate":"true"} with a string value lands in the 400 branch.
            bActivate = payload.getBoolean("activate");
        } catch (Exception e) {
            RequirementUtilities.shutdownContext(context);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(RequirementUtilities.generateErrorMessage("The client sent an invalid request, such as lacking required request body or parameter", e.getMessage())).build();
        }
        JsonObjectBuilder builder = Json.createObjectBuilder();
        try {
            // The setting is written inside an explicit transaction so a failure can be aborted;
            // the finally shuts the context down after both the commit and the abort.
            ContextUtil.startTransaction(context, true);
            ReqCoverageLinkSettings.setLegacyCoverageLinkLogic(context, bActivate);
            ContextUtil.commitTransaction(context);
            builder.add("status", "success");
        } catch (Exception e) {
            ContextUtil.abortTransaction(context);
            builder.add("status", "error");
            builder.add("message", e.getMessage());
        } finally {
            RequirementUtilities.shutdownContext(context);
        }

        return Response.ok(builder.build(), "application/json").build();
    }

    /**
     * NLV Management
     *
     * @param request
     *            (authorization is mandatory in the header)
     * @param response
     * @param payLoad
     * @param mode
     *            activation or deactivation of the NLV Hybrid stack
     * @return JSON Response
     */
    private Response nlvManagement(HttpServletRequest request, HttpServletResponse response, String payLoad,
            NLVCommand mode) {
        _log.debug("TRMAdmin - nlvManagement - BEFORE NLV management - mode = {}", mode);
        // status stays true throughout; the failure paths never reach the success return and build
        // their own response with false instead.
        boolean status = true;
        matrix.db.Context context = null;
        Map contextAndBody = null;
        try {
            // If authentication fails, 401 is returned before this method holds any context, so it
            // has nothing to shut down on that path.
            contextAndBody = authenticateAndValidate(request, payLoad);
        } catch (Exception e) {
            _log.error("TRMAdmin - nlvManagement - Authentification failure during NLV management");
            e.printStackTrace();
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity(RequirementUtilities.generateErrorMessage("Failed to authenticate the request", e.getMessage())).build();
        }
        // From here on the context is open and every return path shuts it down.
        context = (matrix.db.Context) contextAndBody.get("context");
        try {
            if (!RequirementUtilities.isAdminContext(context)) {
                _log.error("TRMAdmin - nlvManagement - You are NOT logged as an ADMIN - user = {}", context.getUser());
                throw new Exception("TRMAdmin - nlvManagement - Only administrators are allowed to use this function");
            } else {
                _log.debug("TRMAdmin - nlvManagement - You are logged as an ADMIN - user = {}", context.getUser());
            }
        } catch (Exception e) {
            _log.error("TRMAdmin - nlvManagement - Error user can not be identified as an administrator");
            e.printStackTrace();
            // Returning here skips the finally below, so the context is shut down on this path.
            RequirementUtilities.shutdownContext(context);
            // A non-admin caller gets the no-cache error response with status false rather than
            // the 401 used by setLegacyCoverageLinks.
            return RequirementUtilities
                    .buildResponseWithNoCache(false,
                            RequirementUtilities.generateErrorMessage("error", e.getMessage()))
                    .build();
        }

        // The defaults are the activation values, and deactivation overwrites all three. The
        // STOREGRAPH intent is what getVersioningMode later uses to tell Hybrid NLV from Full NLV.
        // The clone trigger goes Inactive on activation and Active on deactivation.
        String nlvIntents = "STUDY,EVOLUTION,LAST,DUPLICATE,SPINOFF,STOREGRAPH";
        String evolutionAvailabilityValue = "Yes";
        String cloneActionState = "Inactive";
        if (NLVCommand.DEACTIVATION.equals(mode)) {
            nlvIntents = "NONE";
            evolutionAvailabilityValue = "No";
            cloneActionState = "Active";
            _log.info("TRMAdmin - nlvManagement - DEACTIVATION mode: nlvIntents = {} - evolutionAvailabilityValue = {}", nlvIntents, evolutionAvailabilityValue);
        } else {
            _log.info("TRMAdmin - nlvManagement - ACTIVATION mode: nlvIntents = {} - evolutionAvailabilityValue = {}", nlvIntents, evolutionAvailabilityValue);
        }
        try {
            // Eleven commands run in order: NonLinearVersioningAvailability on five types,
            // EvolutionAvailability on the same five, then the trigger object's current state. The
            // first command that throws skips the rest, and the catch aborts the transaction.
            ContextUtil.startTransaction(context, true);

            // change value of Property IPML.NonLinearVersioningAvailability for type
            // Requirement Specification
            final String nonlinearCommand = "modify type $1 property $2 value $3";
            // $1 to $3 are bound positionally from the array (type name, property name, value);
            // the same template serves every property write below.
            MqlUtil.mqlCommand(context, nonlinearCommand,
                    new String[] { "Requirement Specification", "IPML.NonLinearVersioningAvailability", nlvIntents });

            // change value of Property IPML.NonLinearVersioningAvailability for type
            // Requirement
            MqlUtil.mqlCommand(context, nonlinearCommand,
                    new String[] { "Requirement", "IPML.NonLinearVersioningAvailability", nlvIntents });

            // change value of Property IPML.NonLinearVersioningAvailability for type
            // Chapter
            MqlUtil.mqlCommand(context, nonlinearCommand,
                    new String[] { "Chapter", "IPML.NonLinearVersioningAvailability", nlvIntents });

            // change value of Property IPML.NonLinearVersioningAvailability for type
            // Comment
            MqlUtil.mqlCommand(context, nonlinearCommand,
                    new String[] { "Comment", "IPML.NonLinearVersioningAvailability", nlvIntents });

            // change value of Property IPML.NonLinearVersioningAvailability for type
            // Requirement Group
            MqlUtil.mqlCommand(context, nonlinearCommand,
                    new String[] { "Requirement Group", "IPML.NonLinearVersioningAvailability", nlvIntents });

            // change value of Property IPML.EvolutionAvailability for type
            // Requirement Specification
            final String evolutionCommand = "modify type $1 property $2 value $3";
            // evolutionCommand is the same template as nonlinearCommand; only the property name
            // and value in the arguments differ.
            MqlUtil.mqlCommand(context, evolutionCommand,
                    new String[] { "Requirement Specification", "IPML.EvolutionAvailability", evolutionAvailabilityValue });

            // change value of Property IPML.EvolutionAvailability for type Requirement
            MqlUtil.mqlCommand(context, evolutionCommand,
                    new String[] { "Requirement", "IPML.EvolutionAvailability", evolutionAvailabilityValue });

            // change value of Property IPML.EvolutionAvailability for type Chapter
            MqlUtil.mqlCommand(context, evolutionCommand,
                    new String[] { "Chapter", "IPML.EvolutionAvailability", evolutionAvailabilityValue });

            // change value of Property IPML.EvolutionAvailability for type Comment
            MqlUtil.mqlCommand(context, evolutionCommand,
                    new String[] { "Comment", "IPML.EvolutionAvailability", evolutionAvailabilityValue });

            // change value of Property IPML.EvolutionAvailability for type Requirement
            // Group
            MqlUtil.mqlCommand(context, evolutionCommand,
                    new String[] { "Requirement Group", "IPML.EvolutionAvailability", evolutionAvailabilityValue });

            // set Active or Inactive State to trigger RMTCopyAction/RMTCreateCloneRelationship
            final String triggerCommand = "modify bus $1 $2 $3 current $4";
            // The trigger-parameter business object is addressed by its three identifying
            // arguments and moved to state $4, Active or Inactive depending on mode.
            MqlUtil.mqlCommand(context, triggerCommand,
                    new String[] { "eService Trigger Program Parameters", "RMTCopyAction", "RMTCreateCloneRelationship", cloneActionState });

            // Commit comes only after all eleven commands succeed; the success body is just
            // {"status":"success"}, sent through the no-cache builder.
            ContextUtil.commitTransaction(context);
            JsonObjectBuilder successMsgBuilder = Json.createObjectBuilder();
            successMsgBuilder.add("status", "success");
            _log.info("TRMAdmin - nlvManagement - Success in NLV management - mode = {}", mode);
            return RequirementUtilities.buildResponseWithNoCache(status, successMsgBuilder.build().toString()).build();
        } catch (Exception e) {
            _log.error("TRMAdmin - nlvManagement - Error during NLV management");
            e.printStackTrace();
            if (context != null) {
                // Aborting rolls back what the open transaction covers; the finally then shuts the
                // context down.
                ContextUtil.abortTransaction(context);
            }
            return RequirementUtilities
                    .buildResponseWithNoCache(false,
                            RequirementUtilities.generateErrorMessage("error", e.getMessage()))
                    .build();
        } finally {
            _log.debug("TRMAdmin - nlvManagement - END NLV management");
            if (context != null) {
                RequirementUtilities.shutdownContext(context);
            }
        }
    }

    /**
     * Opens a context with getAuthenticatedContext(request, false), with no CSRF, license or admin
     * check. It reads ten property values and two state flags through MQL print commands and
     * passes the three maps to nlvStatusJsonBuilder. Any exception yields the no-cache error
     * response, and the finally shuts down any context that was opened.
     */
    private Response getNLVStatus(HttpServletRequest request, HttpServletResponse response) {
        matrix.db.Context context = null;
        try {
            context = getAuthenticatedContext(request, false);

            Map<String, String> nonLinearValues = new HashMap<String, String>();
            final String nlvCommand = "print type $1 select $2 dump";
            // Builds the select property[IPML.NonLinearVersioningAvailability].value. The raw
            // output for each type is stored under the type name and later compared against "",
            // "NONE" and "STOREGRAPH".
            final String nlvMQLSelect = String.format("property[%s].value", "IPML.NonLinearVersioningAvailability");
            nonLinearValues.put("Requirement Specification", MqlUtil.mqlCommand(context, nlvCommand, new String[] { "Requirement Specification", nlvMQLSelect }));
            nonLinearValues.put("Requirement", MqlUtil.mqlCommand(context, nlvCommand, new String[] { "Requirement", nlvMQLSelect }));
            nonLinearValues.put("Chapter", MqlUtil.mqlCommand(context, nlvCommand, new String[] { "Chapter", nlvMQLSelect }));
            nonLinearValues.put("Comment", MqlUtil.mqlCommand(context, nlvCommand, new String[] { "Comment", nlvMQLSelect }));
            nonLinearValues.put("Requirement Group", MqlUtil.mqlCommand(context, nlvCommand, new String[] { "Requirement Group", nlvMQLSelect }));
            _log.info("TRMAdmin - getNLVStatus - reqSpecNlvAvailabilityValue = {} - reqNlvAvailabilityValue = {} - chapterNlvAvailabilityValue = {} - commentNlvAvailabilityValue = {} - reqGroupNlvAvailabilityValue = {}",
                    nonLinearValues.get("Requirement Specification"), nonLinearValues.get("Requirement"), nonLinearValues.get("Chapter"), nonLinearValues.get("Comment"),
                    nonLinearValues.get("Requirement Group"));

            Map<String, String> evolutionValues = new HashMap<String, String>();
            final String evoCommand = "print type $1 select $2 dump";
            final String evoMQLSelect = String.format("property[%s].value", "IPML.EvolutionAvailability");
            evolutionValues.put("Requirement Specification", MqlUtil.mqlCommand(context, evoCommand, new String[] { "Requirement Specification", evoMQLSelect }));
            evolutionValues.put("Requirement", MqlUtil.mqlCommand(context, evoCommand, new String[] { "Requirement", evoMQLSelect }));
            evolutionValues.put("Chapter", MqlUtil.mqlCommand(context, evoCommand, new String[] { "Chapter", evoMQLSelect }));
            evolutionValues.put("Comment", MqlUtil.mqlCommand(context, evoCommand, new String[] { "Comment", evoMQLSelect }));
            evolutionValues.put("Requirement Group", MqlUtil.mqlCommand(context, evoCommand, new String[] { "Requirement Group", evoMQLSelect }));
            _log.info("TRMAdmin - getNLVStatus - reqSpecEvolAvailabilityValue = {} - reqEvolAvailabilityValue = {} - chapterEvolAvailabilityValue = {} - commentEvolAvailabilityValue = {} - reqGroupEvolAvailabilityValue = {}",
                    evolutionValues.get("Requirement Specification"), evolutionValues.get("Requirement"), evolutionValues.get("Chapter"), evolutionValues.get("Comment"),
                    evolutionValues.get("Requirement Group"));

            // Both state selects are read so that isCloneActive can require the object to be
            // current in Active and not current in Inactive; the map keys are "Active" and
            // "Inactive".
            Map<String, String> cloneActionState = new HashMap<String, String>();
            final String triggerCommand = "print bus $1 $2 $3 select $4 dump";
            final String MQLSelectCurrentActive = String.format("state[%s].current", "Active");
            final String MQLSelectCurrentInactive = String.format("state[%s].current", "Inactive");
            cloneActionState.put("Active",
                    MqlUtil.mqlCommand(context, triggerCommand,
                            new String[] { "eService Trigger Program Parameters", "RMTCopyAction", "RMTCreateCloneRelationship", MQLSelectCurrentActive }));
            cloneActionState.put("Inactive",
                    MqlUtil.mqlCommand(context, triggerCommand,
                            new String[] { "eService Trigger Program Parameters", "RMTCopyAction", "RMTCreateCloneRelationship", MQLSelectCurrentInactive }));
            _log.info("TRMAdmin - getNLVStatus - triggerRMTCopyActionActiveValue = {} - triggerRMTCopyActionInactiveValue = {}", cloneActionState.get("Active"),
                    cloneActionState.get("Inactive"));
            return nlvStatusJsonBuilder(nonLinearValues, evolutionValues, cloneActionState);
        } catch (Exception e) {
            _log.error("TRMAdmin - getNLVStatus - Error during NLV Status - message: {}", e.getMessage());
            e.printStackTrace();
            return RequirementUtilities.buildResponseWithNoCache(false, RequirementUtilities.generateErrorMessage("error", e.getMessage())).build();
        } finally {
            _log.debug("TRMAdmin - getNLVStatus - END NLV Status");
            if (context != null) {
                RequirementUtilities.shutdownContext(context);
            }
        }

    }

    /**
     * Assembles {"status":"success","result":{"Mode":...}}. Only when Mode is Inconsistent does it
     * add "details", showing each type's raw property values and the trigger's Current state.
     * details is built and logged at debug in every case but dropped otherwise.
     */
    private Response nlvStatusJsonBuilder(Map<String, String> nonLinearValues, Map<String, String> evolutionValues, Map<String, String> cloneActionState) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("status", "success");

        // Build JSON details
        JsonObjectBuilder jsonDetails = Json.createObjectBuilder();
        JsonObjectBuilder subJsonDetails = Json.createObjectBuilder();
        subJsonDetails.add("Requirement Specification", nonLinearValues.get("Requirement Specification"));
        subJsonDetails.add("Requirement", nonLinearValues.get("Requirement"));
        subJsonDetails.add("Chapter", nonLinearValues.get("Chapter"));
        subJsonDetails.add("Comment", nonLinearValues.get("Comment"));
        subJsonDetails.add("Requirement Group", nonLinearValues.get("Requirement Group"));
        jsonDetails.add("IPML.NonLinearVersioningAvailability", subJsonDetails);
        subJsonDetails = Json.createObjectBuilder();
        subJsonDetails.add("Requirement Specification", evolutionValues.get("Requirement Specification"));
        subJsonDetails.add("Requirement", evolutionValues.get("Requirement"));
        subJsonDetails.add("Chapter", evolutionValues.get("Chapter"));
        subJsonDetails.add("Comment", evolutionValues.get("Comment"));
        subJsonDetails.add("Requirement Group", evolutionValues.get("Requirement Group"));
        jsonDetails.add("IPML.EvolutionAvailability", subJsonDetails);
        subJsonDetails = Json.createObjectBuilder();
        // The reported Current uses the same TRUE/FALSE rule as the classifier, so a trigger
        // current in neither state shows as Inactive.
        subJsonDetails.add("Current", isCloneActive(cloneActionState) ? "Active" : "Inactive");
        jsonDetails.add("eService Trigger Program Parameters RMTCopyAction RMTCreateCloneRelationship", subJsonDetails);

        // Build the JSON result
        JsonObject result = getVersioningMode(nonLinearValues, evolutionValues, cloneActionState).build();

        builder.add("result", result);
        _log.debug("TRMAdmin - nlvStatusJsonBuilder - Mode is : {}", result.getString("Mode"));
        JsonObject details = jsonDetails.build();
        _log.debug("TRMAdmin - nlvStatusJsonBuilder - details: {}",details.toString());
        
        // Add details only if the versioning mode is Inconsistent
        if ("Inconsistent".equals(result.getString("Mode"))) {
            builder.add("details", details);
        }

        return Response.ok(builder.build().toString(), "application/json").build();
    }

    /**
     * Classifies five types by two per-type flags and one global flag. A type is NLV-available
     * when its NLV value is non-null, non-empty and not NONE, and its evolution value is Yes
     * (case-insensitive). It is StoreGraph when the NLV value contains STOREGRAPH, and
     * not-available when that value is empty or NONE. Hybrid and Full differ on StoreGraph, and
     * Linear needs the clone trigger active while both NLV modes need it inactive. So the modes
     * never overlap, and the order of the if-chain does not change the result.
     */
    private JsonObjectBuilder getVersioningMode(Map<String, String> nonLinearValues, Map<String, String> evolutionValues, Map<String, String> cloneActionState) {
        JsonObjectBuilder jsonBuilder = Json.createObjectBuilder();

        String nonLinearReqSpecificationValue = nonLinearValues.get("Requirement Specification");
        String nonLinearReqValue = nonLinearValues.get("Requirement");
        String nonLinearChapterValue = nonLinearValues.get("Chapter");
        String nonLinearCommentValue = nonLinearValues.get("Comment");
        String nonLinearReqGroupValue = nonLinearValues.get("Requirement Group");

        String evolutionReqSpecificationValue = evolutionValues.get("Requirement Specification");
        String evolutionReqValue = evolutionValues.get("Requirement");
        String evolutionChapterValue = evolutionValues.get("Chapter");
        String evolutionCommentValue = evolutionValues.get("Comment");
        String evolutionReqGroupValue = evolutionValues.get("Requirement Group");

        boolean isReqSpecificationNLVAvailability = nonLinearReqSpecificationValue != null && !"".equalsIgnoreCase(nonLinearReqSpecificationValue)
                && !"NONE".equalsIgnoreCase(nonLinearReqSpecificationValue) && "Yes".equalsIgnoreCase(evolutionReqSpecificationValue);

        boolean isReqNLVAvailability = nonLinearReqValue != null && !"".equalsIgnoreCase(nonLinearReqValue)
                && !"NONE".equalsIgnoreCase(nonLinearReqValue) && "Yes".equalsIgnoreCase(evolutionReqValue);

        boolean isChapterNLVAvailability = nonLinearChapterValue != null && !"".equalsIgnoreCase(nonLinearChapterValue)
                && !"NONE".equalsIgnoreCase(nonLinearChapterValue) && "Yes".equalsIgnoreCase(evolutionChapterValue);

        boolean isCommentNLVAvailability = nonLinearCommentValue != null && !"".equalsIgnoreCase(nonLinearCommentValue)
                && !"NONE".equalsIgnoreCase(nonLinearCommentValue) && "Yes".equalsIgnoreCase(evolutionCommentValue);

        boolean isReqGroupNLVAvailability = nonLinearReqGroupValue != null && !"".equalsIgnoreCase(nonLinearReqGroupValue)
                && !"NONE".equalsIgnoreCase(nonLinearReqGroupValue) && "Yes".equalsIgnoreCase(evolutionReqGroupValue);

        // contains is case-sensitive, unlike the other comparisons here: a lower-case "storegraph"
        // would not count, so such a type fits neither Hybrid nor Full.
        boolean isReqSpecificationStoreGraph = nonLinearReqSpecificationValue.contains("STOREGRAPH");
        boolean isReqStoreGraph = nonLinearReqValue.contains("STOREGRAPH");
        boolean isChapterStoreGraph = nonLinearChapterValue.contains("STOREGRAPH");
        boolean isCommentStoreGraph = nonLinearCommentValue.contains("STOREGRAPH");
        boolean isReqGroupStoreGraph = nonLinearReqGroupValue.contains("STOREGRAPH");

        // Not-available ignores EvolutionAvailability, so Linear only needs the NLV values to be
        // empty or NONE; the "No" written on deactivation is never checked.
        boolean isReqSpecificationNLVNotAvailability = "".equalsIgnoreCase(nonLinearReqSpecificationValue) || "NONE".equalsIgnoreCase(nonLinearReqSpecificationValue);
        boolean isReqNLVNotAvailability = "".equalsIgnoreCase(nonLinearReqValue) || "NONE".equalsIgnoreCase(nonLinearReqValue);
        boolean isChapterNLVNotAvailability = "".equalsIgnoreCase(nonLinearChapterValue) || "NONE".equalsIgnoreCase(nonLinearChapterValue);
        boolean isCommentNLVNotAvailability = "".equalsIgnoreCase(nonLinearCommentValue) || "NONE".equalsIgnoreCase(nonLinearCommentValue);
        boolean isReqGroupNLVNotAvailability = "".equalsIgnoreCase(nonLinearReqGroupValue) || "NONE".equalsIgnoreCase(nonLinearReqGroupValue);

        boolean isCloneActionActive = isCloneActive(cloneActionState);

        // Check for Hybrid NLV
        final boolean isHybridNLV = isReqSpecificationNLVAvailability && isReqSpecificationStoreGraph
                && isReqNLVAvailability && isReqStoreGraph
                && isChapterNLVAvailability && isChapterStoreGraph
                && isCommentNLVAvailability && isCommentStoreGraph
                && isReqGroupNLVAvailability && isReqGroupStoreGraph
                && !isCloneActionActive;

        // Check for Full NLV
        final boolean isFullNLV = isReqSpecificationNLVAvailability && !isReqSpecificationStoreGraph
                && isReqNLVAvailability && !isReqStoreGraph
                && isChapterNLVAvailability && !isChapterStoreGraph
                && isCommentNLVAvailability && !isCommentStoreGraph
                && isReqGroupNLVAvailability && !isReqGroupStoreGraph
                && !isCloneActionActive;

        // Check for Linear
        final boolean isLinear = isReqSpecificationNLVNotAvailability
                && isReqNLVNotAvailability
                && isChapterNLVNotAvailability
                && isCommentNLVNotAvailability
                && isReqGroupNLVNotAvailability
                && isCloneActionActive;

        // Final determination of the versioning mode
        String mode;
        // After activation every type holds "STUDY,EVOLUTION,LAST,DUPLICATE,SPINOFF,STOREGRAPH"
        // with Yes and the clone trigger not active, giving Hybrid NLV. Setting one type to
        // "STUDY,LAST" gives neither Hybrid (that type lacks STOREGRAPH) nor Full (the others have
        // it), so Inconsistent. After deactivation, all NONE with the trigger active gives Linear.
        if (isHybridNLV) {
            mode = "Hybrid NLV";
            _log.info("TRMAdmin - getVersioningMode - mode: {}", mode);
            jsonBuilder.add("Mode", mode);
        } else if (isFullNLV) {
            mode = "Full NLV";
            _log.info("TRMAdmin - getVersioningMode - mode: {}", mode);
            jsonBuilder.add("Mode", mode);
        } else if (isLinear) {
            mode = "Linear";
            _log.info("TRMAdmin - getVersioningMode - mode: {}", mode);
            jsonBuilder.add("Mode", mode);
        } else {
            // Any mix outside the three patterns ends here and is logged at warn level. One
            // example is every NLV value at NONE while the trigger is inactive.
            mode = "Inconsistent";
            _log.warn("TRMAdmin - getVersioningMode - mode: {}", mode);
            jsonBuilder.add("Mode", mode);
        }

        return jsonBuilder;
    }

    /**
     * Active only when the state[Active].current read is TRUE and the state[Inactive].current read
     * is FALSE, both case-insensitive. TRUE/TRUE, FALSE/FALSE or a missing map value all count as
     * not active.
     */
    private boolean isCloneActive(Map<String, String> cloneActionState) {
        return "TRUE".equalsIgnoreCase(cloneActionState.get("Active")) && "FALSE".equalsIgnoreCase(cloneActionState.get("Inactive"));
    }

}
