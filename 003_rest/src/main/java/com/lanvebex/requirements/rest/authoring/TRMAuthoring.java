/*
 * Exposes requirement-authoring operations over HTTP under /authoring: creating objects, inserting
 * new or existing children into a structure, linking derived requirements, reordering, editing
 * attributes and rich content, setting coverage-link status, detaching relationships and replacing
 * children by revisions. Each endpoint first calls the inherited authenticateAndValidate, which
 * yields the database context under "context" and the parsed JSON body under "body", and answers
 * 401 when that call throws. Writes then run inside ContextUtil transactions that are aborted on
 * error, and the context is shut down before the response leaves. The batch endpoints for insert,
 * link and detach open one transaction per entry and report per-entry outcomes, while the two
 * revise endpoints wrap the whole batch in a single transaction.
 */
package com.lanvebex.requirements.rest.authoring;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.requirements.ReqChangeUtil;
import com.lanvebex.requirements.ReqConstants;
import com.lanvebex.requirements.ReqCoverageLinkHelpers;
import com.lanvebex.requirements.ReqCoverageLinkNls;
import com.lanvebex.requirements.ReqParameterServices;
import com.lanvebex.requirements.ReqRevisionServices;
import com.lanvebex.requirements.ReqSchemaUtil;
import com.lanvebex.requirements.ReqServices;
import com.lanvebex.requirements.authoring.RequirementsConnectionAuthoringServices;
import com.lanvebex.requirements.reqOperations.ReqCoverageLinkAuthoring;
import com.lanvebex.requirements.reqOperations.ReqOperationFactory;
import com.lanvebex.requirements.reqOperations.interfaces.DetachResult;
import com.lanvebex.requirements.reqOperations.interfaces.IReqDetachOperation;
import com.lanvebex.requirements.reqOperations.interfaces.IReqInsertOperation;
import com.lanvebex.requirements.reqOperations.interfaces.IReqReparentOperation;
import com.lanvebex.requirements.reqOperations.interfaces.IReqReplaceOperation;
import com.lanvebex.requirements.reqOperations.interfaces.ReqCoverageLinkException;
import com.lanvebex.requirements.reqOperations.modelers.create.ReqCreateParameters;
import com.lanvebex.requirements.reqOperations.modelers.edit.ReqEditParameters;
import com.lanvebex.requirements.reqOperations.modelers.insert.ReqInsertParameters;
import com.lanvebex.requirements.rest.TRMRestService;
import com.lanvebex.requirements.rest.authoring.create.CreateResponse;
import com.lanvebex.requirements.rest.authoring.insert.InsertRequest;
import com.lanvebex.requirements.rest.authoring.insert.InsertResponse;
import com.lanvebex.requirements.rest.authoring.reorder.ReparentRequest;
import com.lanvebex.requirements.rest.authoring.reorder.ReparentResponse;
import com.lanvebex.requirements.rest.util.RequirementUtilities;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.framework.ui.UIUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import matrix.db.BusinessObject;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * REST service for requirement authoring operations.
 *
 */
@Path("/authoring")
public class TRMAuthoring extends TRMRestService {
	/**
	 * Handles POST /authoring/model/{type}/create by authenticating, taking the context and parsed
	 * body from the map returned by authenticateAndValidate, and delegating to createFunction with
	 * the Accept-Language header as the display language. An authentication failure answers 401
	 * before any context exists. Any later exception aborts the transaction and answers 500 with
	 * the exception message, and the finally block shuts the context down once createFunction has
	 * returned its own response.
	 */
	@POST
	@Path("/model/{type}/create")
	public Response createObject(@Context HttpServletRequest servletRequest,
			@Context HttpServletResponse servletResponse, @PathParam("type") String type, String requestBody)
			throws Exception {
		matrix.db.Context context = null;
		// When the header is absent, null is passed through unchanged as the language used for
		// display names.
		final String accept_language = servletRequest.getHeader("Accept-Language");
		Map<String, Object> loggedInUserDetails = null;

		try {
			try {
				// This inner try catches only authentication, so a 401 is reserved for that step
				// and every other failure falls to the outer catch as a 500.
				loggedInUserDetails = authenticateAndValidate(servletRequest, requestBody);
			} catch (Exception e) {
				return Response.status(Response.Status.UNAUTHORIZED).entity(
						RequirementUtilities.generateErrorMessage("Failed to authenticate the request", e.getMessage()))
						.build();
			}
			// The two keys "context" and "body" are the contract with authenticateAndValidate;
			// every endpoint in this class reads them the same way.
			context = (matrix.db.Context) loggedInUserDetails.get("context");
			JsonObject requestBodyAsJson = (JsonObject) loggedInUserDetails.get("body");

			return this.createFunction(context, type, requestBodyAsJson, accept_language);

		} catch (Exception e) {
			if (context != null) {
				ContextUtil.abortTransaction(context);
				RequirementUtilities.shutdownContext(context);
			}
			e.printStackTrace();
			return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage()))
					.build();
		} finally {
			if (context != null) {
				RequirementUtilities.shutdownContext(context);
			}
		}

	}

	/**
	 * Creates one object of the given type inside a transaction, reads its identifiers and display
	 * fields back, commits, and answers 201 Created with a Location header and a JSON body built
	 * by CreateResponse. It is public and takes an already authenticated context, so it can be
	 * reused outside the endpoint; it never shuts the context down, which leaves that to the
	 * caller. Errors are turned into a 500 here, so they do not reach the caller's catch.
	 */
	public Response createFunction(matrix.db.Context context, String type, JsonObject requestBodyAsJson,
			final String NLSLang) throws Exception {
		JsonObjectBuilder json = null;
		String location = "";

		JsonObjectBuilder resultBuilder = Json.createObjectBuilder();
		DomainObject newObject;
		String objectId = null;
		try {

			// The transaction is opened before the modeler runs so that creation and the read-back
			// below are undone together when the catch aborts.
			ContextUtil.startTransaction(context, true);

			// Modeler Code:-
			ReqCreateParameters r = new ReqCreateParameters(context, type, requestBodyAsJson);
			ReqOperationFactory factory = new ReqOperationFactory();
			newObject = factory.getCreateModeler().createNewObject(context, r);

			// Extract ID and object info
			StringList objectSelect = new StringList();
			objectSelect.add("physicalid");
			objectSelect.add("cestamp");
			objectSelect.add(DomainConstants.SELECT_ID);
			objectSelect.add(DomainConstants.SELECT_NAME);
			objectSelect.add(DomainConstants.SELECT_TYPE);
			objectSelect.add(DomainConstants.SELECT_REVISION);
			objectSelect.add(DomainConstants.SELECT_ATTRIBUTE_TITLE);

			// Access Check:-
			objectSelect.add("current.access[read]");
			objectSelect.add("type.kindof");
			objectSelect.add("type.derived");
			objectSelect.add(ReqConstants.SELECT_KINDOF_REQUIREMENT_SPECIFICATION);

			// getInfo returns a map keyed by select string; only the SELECT_ID value is used
			// directly here, to build the Location path.
			Map<?, ?> modelerReturn = newObject.getInfo(context, objectSelect);

			objectId = (String) modelerReturn.get(DomainConstants.SELECT_ID);

			// The commit comes after the read-back, so the response is built from values read
			// inside the same transaction that stored the object.
			ContextUtil.commitTransaction(context);
			json = new CreateResponse().createResult(context, modelerReturn, objectSelect, NLSLang);

			location = new URI(null, null, "/" + type + "/" + objectId, null).toString();

		} catch (Exception e) {
			if (context != null) {
				ContextUtil.abortTransaction(context);
			}
			e.printStackTrace();
			return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage()))
					.build();
		}

		return Response.created(URI.create(location)).entity(json.build().toString()).type(MediaType.APPLICATION_JSON)
				.build();
	}

	/**
	 * Alias path for the same operation: the body and the response are exactly those of
	 * insertExisting.
	 */
	@POST
	@Path("/model/link")
	public Response linkObjects(@Context HttpServletRequest servletRequest,
			@Context HttpServletResponse servletResponse, String requestBody) throws Exception {
		return this.insertExisting(servletRequest, servletResponse, requestBody);
	}

	/**
	 * Inserts existing objects as children in three phases: authentication (401 on failure),
	 * parsing every entry of "dataArray" (400 if any entry is malformed, before anything is
	 * written), and then one transaction per entry. The result lists each inserted child under
	 * "Success" or "Failure", passed through InsertResponse.completeResponse, and is returned with
	 * HTTP 200 even when every entry fails.
	 */
	@POST
	@Path("/model/structure/insertexisting")
	public Response insertExisting(@Context HttpServletRequest servletRequest,
			@Context HttpServletResponse servletResponse, String requestBody) throws Exception {
		String accept_language = null;
		JsonObject requestAsJsonObject = null;
		Map<String, Object> loggedInUserDetails = null;
		matrix.db.Context context = null;
		JsonArray dataArray = null;
		// Every entry is parsed up front, so a single bad entry rejects the whole batch before any
		// insertion starts.
		List<ReqInsertParameters> insertParameters = new ArrayList<ReqInsertParameters>();
		int size = 0;
		try {
			loggedInUserDetails = authenticateAndValidate(servletRequest, requestBody);
		} catch (Exception e) {
			return Response.status(Response.Status.UNAUTHORIZED).entity(
					RequirementUtilities.generateErrorMessage("Failed to authenticate the request", e.getMessage()))
					.build();
		}

		try {
			accept_language = servletRequest.getHeader("Accept-Language");
			context = (matrix.db.Context) loggedInUserDetails.get("context");
			requestAsJsonObject = (JsonObject) loggedInUserDetails.get("body");
			// A missing "dataArray" key makes getJsonArray return null, so size() throws and the
			// request gets the 400 below.
			dataArray = requestAsJsonObject.getJsonArray("dataArray");
			size = dataArray.size();
			ReqInsertParameters insertObject = null;
			for (int i = 0; i < size; i++) {
				// The type argument is null here, whereas insertNewFunction passes the path type
				// to the same parser.
				insertObject = InsertRequest.from(context, null, dataArray.getJsonObject(i));
				insertParameters.add(insertObject);
			}

		} catch (Exception e) {
			// The context is shut down here because the finally block further down belongs to the
			// later try, which this early return never enters.
			RequirementUtilities.shutdownContext(context);
			return Response.status(Response.Status.BAD_REQUEST).entity(RequirementUtilities.generateErrorMessage(
					"The client sent an invalid request, such as lacking required request body or parameter",
					e.getMessage())).build();
		}

		StringList objectSelect = null;
		JsonObjectBuilder resultBuilder = null;
		try {

			ReqInsertParameters reqInsertParam = null;
			IReqInsertOperation modeler = new ReqOperationFactory().getInsertModeler();
			InsertResponse insertResponse = new InsertResponse();
			JsonArrayBuilder failArrayBuilder = Json.createArrayBuilder();
			JsonArrayBuilder successArrayBuilder = Json.createArrayBuilder();
			// Same display selects as object creation, minus cestamp and the derived-type and
			// specification-kind selects.
			objectSelect = new StringList();
			objectSelect.add("physicalid");
			objectSelect.add(DomainConstants.SELECT_ID);
			objectSelect.add(DomainConstants.SELECT_NAME);
			objectSelect.add(DomainConstants.SELECT_TYPE);
			objectSelect.add(DomainConstants.SELECT_REVISION);
			objectSelect.add(DomainConstants.SELECT_ATTRIBUTE_TITLE);
			objectSelect.add("current.access[read]");
			objectSelect.add("type.kindof");

			// Entries are independent: an entry committed earlier stays committed when a later one
			// fails.
			for (int i = 0; i < insertParameters.size(); i++) {

				reqInsertParam = insertParameters.get(i);
				DomainObject childObject = null;
				DomainRelationship modelerReturn = null;
				Map<?, ?> objInfo = null;
				JsonObjectBuilder objInfoJsonBuilder = null;
				// The child is described before any transaction opens. If this read fails, the
				// entry is skipped and appears in neither Success nor Failure; with three entries
				// and an unreadable second child, only the first and third are reported.
				try {
					childObject = new DomainObject(reqInsertParam.getChild());
					objInfo = childObject.getInfo(context, objectSelect);
					objInfoJsonBuilder = InsertResponse.insertExistingObjInfo(context, objectSelect, objInfo,
							childObject, accept_language);
					InsertResponse.insertInterfaceInfo(context, childObject, objInfoJsonBuilder);
				} catch (Exception e) {
					continue;
				}

				try {
					// Each entry gets its own transaction, so an abort only undoes that entry's
					// insertion.
					ContextUtil.startTransaction(context, true);
					modelerReturn = modeler.insertExistingObject(context, reqInsertParam);
					// A null relationship from the modeler counts as a failure, and its
					// transaction is aborted instead of committed.
					if (Objects.isNull(modelerReturn)) {
						failArrayBuilder.add(objInfoJsonBuilder.build());
						if (context != null) {
							ContextUtil.abortTransaction(context);
						}
					} else {
						// The relationship details are merged into the child's builder before
						// commit, so a Success entry carries both the object and its new link.
						objInfoJsonBuilder = insertResponse.getRelInfo(context, objInfoJsonBuilder, modelerReturn);
						successArrayBuilder.add(objInfoJsonBuilder.build());
						ContextUtil.commitTransaction(context);
					}

				} catch (Exception e) {
					failArrayBuilder.add(objInfoJsonBuilder.build());
					ContextUtil.abortTransaction(context);
				}

			}
			resultBuilder = Json.createObjectBuilder();
			resultBuilder.add("Success", successArrayBuilder.build());
			resultBuilder.add("Failure", failArrayBuilder.build());

			JsonObjectBuilder updatedResponse = InsertResponse.completeResponse(resultBuilder);

			return Response.ok(updatedResponse.build().toString(), MediaType.APPLICATION_JSON).build();
		} catch (Exception e) {
			ContextUtil.abortTransaction(context);
			return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage()))
					.build();
		} finally {
			// Shuts the context down on every path after the parsing phase, including the success
			// return.
			RequirementUtilities.shutdownContext(context);
		}
	}

	/**
	 * Creates links for each entry of "dataArray" like insertExisting, but parses each entry
	 * inside the loop, so a malformed entry becomes a Failure entry instead of rejecting the batch
	 * with 400. Failure entries are built from the raw request data together with an error
	 * message, and successes carry the new link's details. A missing "dataArray" falls to the
	 * outer catch and answers 500.
	 */
	@POST
	@Path("/model/structure/endlinkconnect")
	public Response endLinkConnect(@Context HttpServletRequest servletRequest,
			@Context HttpServletResponse servletResponse, String requestBody) throws Exception {

		JsonObjectBuilder responseBuilder = Json.createObjectBuilder();
		matrix.db.Context context = null;
		Map<String, Object> loggedInUserDetails = null;
		try {
			try {
				loggedInUserDetails = authenticateAndValidate(servletRequest, requestBody);
			} catch (Exception e) {
				return Response.status(Response.Status.UNAUTHORIZED).entity(
						RequirementUtilities.generateErrorMessage("Failed to authenticate the request", e.getMessage()))
						.build();
			}
			context = (matrix.db.Context) loggedInUserDetails.get("context");
			JsonObject requestBodyAsJSon = (JsonObject) loggedInUserDetails.get("body");

			final String accept_language = servletRequest.getHeader("Accept-Language");

			JsonObjectBuilder resultBuilder = Json.createObjectBuilder();

			IReqInsertOperation modeler = new ReqOperationFactory().getInsertModeler();
			DomainObject childObject = null;
			JsonObjectBuilder derivedInfo = null;
			InsertResponse insertResponse = new InsertResponse();
			JsonArrayBuilder failArrayBuilder = Json.createArrayBuilder();
			JsonArrayBuilder successArrayBuilder = Json.createArrayBuilder();
			StringList objectSelect = new StringList();
			// Only the physical id is read for the child; insertExistingObjInfo receives this
			// short list as its selects.
			objectSelect.add("physicalid");

			JsonArray dataArray = requestBodyAsJSon.getJsonArray("dataArray");
			int size = dataArray.size();

			for (int i = 0; i < size; i++) {
				try {
					// The transaction opens before the entry is parsed, so a parse failure aborts
					// an empty transaction and moves on to the next entry.
					ContextUtil.startTransaction(context, true);
					JsonObject data = dataArray.getJsonObject(i);
					String errorMsg = "";
					ReqInsertParameters obj = InsertRequest.from(context, null, data);
					DomainRelationship modelerReturn = null;
					derivedInfo = null;
					childObject = new DomainObject(obj.getChild());
					Map<?, ?> objInfo = childObject.getInfo(context, objectSelect);
					derivedInfo = InsertResponse.insertExistingObjInfo(context, objectSelect, objInfo, childObject,
							accept_language);
					// Modeler errors are captured as a message instead of rethrown, so they go
					// through the null check below. Coverage-link errors get localized text from
					// ReqCoverageLinkNls, and only INTERNAL_ERROR codes print a stack trace.
					try {
						modelerReturn = modeler.insertExistingObject(context, obj);
					} catch (ReqCoverageLinkException e) {
						if (e.getErrorCode() == ReqCoverageLinkException.ErrorCode.INTERNAL_ERROR) {
							e.printStackTrace();
						}
						errorMsg = ReqCoverageLinkNls.buildCoverageLinkErrorNls(context, e);
					} catch (Exception e) {
						errorMsg = e.getMessage();
					}

					// modelerReturn stays null when the modeler threw or returned null; in the
					// second case errorMsg is still "", so the Failure entry carries an empty
					// message.
					if (Objects.isNull(modelerReturn)) {
						failArrayBuilder.add(insertResponse.getDerivativeLinkFailureInfo(data, errorMsg).build());
						if (context != null) {
							ContextUtil.abortTransaction(context);
						}
					} else {
						// The link details are added to the child's derived info before commit; a
						// failure while building them drops to the catch below and aborts.
						successArrayBuilder
								.add(insertResponse.getDerivativeLinkRelInfo(context, derivedInfo, modelerReturn)
										.build());
						ContextUtil.commitTransaction(context);
					}
				} catch (Exception e) {
					if (context != null) {
						ContextUtil.abortTransaction(context);
					}
					e.printStackTrace();
					// The entry is reported under Failure when it names its ends (pid and id).
					try {
						failArrayBuilder.add(insertResponse.getDerivativeLinkFailureInfo(dataArray.getJsonObject(i), Objects.toString(e.getMessage(), "")).build());
					} catch (Exception malformed) {
						malformed.printStackTrace();
					}
				}
			}
			resultBuilder.add("Success", successArrayBuilder.build());
			resultBuilder.add("Failure", failArrayBuilder.build());

			responseBuilder = InsertResponse.completeResponse(resultBuilder);
		} catch (Exception e) {
			if (context != null) {
				ContextUtil.abortTransaction(context);
			}
			e.printStackTrace();
			return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage()))
					.build();
		} finally {
			if (context != null) {
				RequirementUtilities.shutdownContext(context);
			}
		}

		return Response.ok(responseBuilder.build().toString(), MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Handles POST /authoring/model/structure/{type}/insertnew with the same authentication, error
	 * handling and context shutdown as createObject, delegating to insertNewFunction with the
	 * Accept-Language header as the display language.
	 */
	@POST
	@Path("/model/structure/{type}/insertnew")
	public Response insertNew(@Context HttpServletRequest servletRequest,
			@Context HttpServletResponse servletResponse, @PathParam("type") String type, String requestBody)
			throws Exception {
		String status = "success";
		String reports = "";
		matrix.db.Context context = null;
		final String accept_language = servletRequest.getHeader("Accept-Language");
		Map<String, Object> loggedInUserDetails = null;
		try {
			try {
				loggedInUserDetails = authenticateAndValidate(servletRequest, requestBody);
			} catch (Exception e) {
				return Response.status(Response.Status.UNAUTHORIZED).entity(
						RequirementUtilities.generateErrorMessage("Failed to authenticate the request", e.getMessage()))
						.build();
			}
			context = (matrix.db.Context) loggedInUserDetails.get("context");
			JsonObject requestBodyAsJson = (JsonObject) loggedInUserDetails.get("body");

			return this.insertNewFunction(context, type, requestBodyAsJson, accept_language);

		} catch (Exception e) {
			if (context != null) {
				ContextUtil.abortTransaction(context);
			}
			e.printStackTrace();
			return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage()))
					.build();
		} finally {
			if (context != null) {
				RequirementUtilities.shutdownContext(context);
			}
		}

	}

	/**
	 * Creates an object of the given type and inserts it as a child into the structure described
	 * by the same body, answering 201 Created with a Location built from the new object's id. A
	 * change id stored in the context's custom data under "Change Id" is applied as the change
	 * action context. Like createFunction, it returns its own 500 on error and leaves shutting the
	 * context down to the caller.
	 */
	public Response insertNewFunction(matrix.db.Context context, String type, JsonObject requestBodyAsJson,
			String NLSLang) throws Exception {
		JsonObjectBuilder json = null;
		String location = "";

		JsonObjectBuilder resultBuilder = Json.createObjectBuilder();
		DomainObject newObject;
		String objectId = null;
		try {
			String changeId = "";
			// A missing "Change Id" leaves the empty string, which isNotNullAndNotEmpty then
			// skips.
			if (context.getCustomData("Change Id") != null) {
				changeId = context.getCustomData("Change Id");
			}

			ContextUtil.startTransaction(context, true);
			// The change action is applied only once the transaction is open and only for a
			// non-empty id.
			if (UIUtil.isNotNullAndNotEmpty(changeId)) {
				ReqChangeUtil.SetChangeActionContext(changeId, context);
			}

			// Modeler Code:-
			ReqCreateParameters r = new ReqCreateParameters(context, type, requestBodyAsJson);
			ReqOperationFactory factory = new ReqOperationFactory();
			newObject = factory.getCreateModeler().createNewObject(context, r);

			// Extract ID and object info
			StringList objectSelect = new StringList();
			objectSelect.add("physicalid");
			objectSelect.add("cestamp");
			objectSelect.add(DomainConstants.SELECT_ID);
			objectSelect.add(DomainConstants.SELECT_NAME);
			objectSelect.add(DomainConstants.SELECT_TYPE);
			objectSelect.add(DomainConstants.SELECT_REVISION);
			objectSelect.add(DomainConstants.SELECT_ATTRIBUTE_TITLE);
			objectSelect.add("current.access[read]");
			objectSelect.add("type.kindof");

			Map<?, ?> modelerReturn =
					newObject.getInfo(context, objectSelect);

			objectId = (String) modelerReturn.get(DomainConstants.SELECT_ID);

			// The same body is parsed a second time, now as insertion parameters with the path
			// type, and setChild points the insertion at the object just created through its
			// SELECT_ID value.
			ReqInsertParameters reqInsertParam = InsertRequest.from(context, type, requestBodyAsJson);
			reqInsertParam.setChild(objectId);
			IReqInsertOperation insertModeler = factory.getInsertModeler();
			// Creation and insertion both run after the single startTransaction above, so an
			// exception in either one reaches the catch that aborts that transaction.
			DomainRelationship relationship = insertModeler.insertExistingObject(context, reqInsertParam);
			InsertResponse insertResponse = new InsertResponse();
			// insertNewResult combines the new object's selected values with the relationship, and
			// completeResponse wraps them in the common response shape.
			JsonObjectBuilder insertResult = insertResponse.insertNewResult(context, modelerReturn, objectSelect, relationship,
					NLSLang);
			json = InsertResponse.completeResponse(insertResult);

			location = new URI(null, null, "/" + type + "/" + objectId, null).toString();

		} catch (Exception e) {
			if (context != null) {
				ContextUtil.abortTransaction(context);
			}
			e.printStackTrace();
			return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage()))
					.build();
		}
		return Response.created(URI.create(location)).entity(json.build().toString()).type(MediaType.APPLICATION_JSON)
				.build();
	}

	/**
	 * Moves relationships under a parent through IReqReparentOperation. Parsing errors answer 400;
	 * errors during the move are folded into the ReparentResponse, so once parsing has succeeded
	 * the HTTP status is always 200 and the client has to read the outcome from the body.
	 */
	@POST
	@Path("/model/structure/reorder")
	public Response reorder(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse,
			String requestBody) throws Exception {
		matrix.db.Context context = null;
		String acceptLanguage = null;
		ReparentRequest request = null;
		Map<String, Object> loggedInUserDetails = null;
		try {
			try {
				loggedInUserDetails = authenticateAndValidate(servletRequest, requestBody);
			} catch (Exception e) {
				return Response.status(Response.Status.UNAUTHORIZED).entity(
						RequirementUtilities.generateErrorMessage("Failed to authenticate the request", e.getMessage()))
						.build();
			}
			context = (matrix.db.Context) loggedInUserDetails.get("context");
			JsonObject requestBodyAsJson = (JsonObject) loggedInUserDetails.get("body");
			acceptLanguage = servletRequest.getHeader("Accept-Language");
			// ReparentRequest provides parentId, reparentMode, target and inputRelIds, which the
			// operation below uses; a body it cannot parse ends in the 400.
			request = ReparentRequest.fromJsonObject(requestBodyAsJson);
		} catch (Exception e) {
			RequirementUtilities.shutdownContext(context);
			return Response.status(Response.Status.BAD_REQUEST).entity(RequirementUtilities.generateErrorMessage(
					"The client sent an invalid request, such as lacking required request body or parameter",
					e.getMessage())).build();
		}
		ReparentResponse response = null;

		try {
			ContextUtil.startTransaction(context, true);
			// The operation is created for the parent, configured with mode and destination, and
			// then processes the input relationship ids; its result and the display language go
			// into ReparentResponse.
			IReqReparentOperation modeler = IReqReparentOperation.create(context, request.parentId);
			response = ReparentResponse.create(
					modeler.withMode(request.reparentMode).withDestination(request.target).process(request.inputRelIds),
					acceptLanguage);
			// Commit and abort are both guarded by isTransactionActive, so each is issued only
			// while a transaction is still open.
			if (ContextUtil.isTransactionActive(context)) {
				ContextUtil.commitTransaction(context);
			}
		} catch (Exception e) {
			if (ContextUtil.isTransactionActive(context)) {
				ContextUtil.abortTransaction(context);
			}
			// The exception itself becomes the response content, localized with the
			// Accept-Language header.
			response = ReparentResponse.create(e, acceptLanguage);
		} finally {
			if (Objects.nonNull(context)) {
				RequirementUtilities.shutdownContext(context);
			}
		}
		return Response.ok(response.toJsonObject().toString(), MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Edits attributes of the object named by the pid path parameter through the edit modeler,
	 * then reads selected values back within the same transaction and returns them under "results"
	 * with "status" set to "success". A change id from the context's custom data is applied as the
	 * change action context. Any error aborts and answers 500.
	 */
	@PUT
	@Path("/model/edit/{pid}")
	public Response edit(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse,
			@PathParam("pid") String objectId, String requestBody) throws Exception {
		JsonObjectBuilder responseBuilder = Json.createObjectBuilder();
		matrix.db.Context context = null;
		try {
			final String accept_language = servletRequest.getHeader("Accept-Language");
			Map<String, Object> loggedInUserDetails = null;
			try {
				loggedInUserDetails = authenticateAndValidate(servletRequest, requestBody);
			} catch (Exception e) {
				e.printStackTrace();
				return Response.status(Response.Status.UNAUTHORIZED).entity(
						RequirementUtilities.generateErrorMessage("Failed to authenticate the request", e.getMessage()))
						.build();
			}
			context = (matrix.db.Context) loggedInUserDetails.get("context");

			// Here a missing "Change Id" leaves null rather than ""; both cases are skipped by
			// isNotNullAndNotEmpty.
			String changeId = null;
			if (context.getCustomData("Change Id") != null) {
				changeId = context.getCustomData("Change Id");
			}

			ContextUtil.startTransaction(context, true);
			if (UIUtil.isNotNullAndNotEmpty(changeId)) {
				ReqChangeUtil.SetChangeActionContext(changeId, context);
			}

			DomainObject requirementObject = new DomainObject(objectId);
			JsonObject requestJSON = (JsonObject) loggedInUserDetails.get("body");
			// A missing "attributes" key gives null, which fails when the array is used and ends
			// in a 500.
			JsonArray jsonArray = requestJSON.getJsonArray("attributes");
			ReqEditParameters editParams = new ReqEditParameters(requirementObject, jsonArray);

			ReqOperationFactory factory = new ReqOperationFactory();

			DomainObject modelerReturn = factory.getEditModeler().editObject(context, editParams);

			StringList propertySelects = new StringList();
			propertySelects.add(DomainConstants.SELECT_TYPE);
			propertySelects.add(DomainConstants.SELECT_NAME);
			propertySelects.add(DomainConstants.SELECT_REVISION);

			// Only five attribute names are selected back and echoed. For attributes
			// [{"name":"Priority"},{"name":"Title"}], only "attribute[Priority]" is added here;
			// other names are edited but not returned. Each entry must have a string "name", or
			// getString throws.
			for (int i = 0; i < jsonArray.size(); i++) {
				String name = jsonArray.getJsonObject(i).getString("name");
				switch (name) {
				case "Requirement Classification":
				case "Requirement Category":
				case "Priority":
				case "Difficulty":
				case "User Requirement Importance":
					propertySelects.add("attribute[" + name + "]");
					break;
				}
			}

			// The fixed selects follow the optional attribute selects; modified and cestamp let
			// the client see the post-edit state.
			propertySelects.add(DomainConstants.SELECT_ATTRIBUTE_TITLE);
			propertySelects.add("physicalid");
			propertySelects.add("modified");
			propertySelects.add("cestamp");

			// The values are read from the object the edit modeler returned, not from
			// requirementObject.
			Map<?, ?> modelerSelect = modelerReturn.getInfo(context, propertySelects);

			JsonObjectBuilder results = Json.createObjectBuilder();
			JsonObjectBuilder typeBuilder = Json.createObjectBuilder();
			
			// The type is returned as an object holding the raw value and its display name for the
			// Accept-Language header.
			String typeValue = (String) modelerSelect.get(DomainConstants.SELECT_TYPE);
			String displayValue = RequirementUtilities.getTypeNls(context, typeValue, accept_language);
			typeBuilder.add("value", typeValue);
			typeBuilder.add("displayName", displayValue);
			results.add(DomainConstants.SELECT_TYPE, typeBuilder.build());

			results.add(DomainConstants.SELECT_NAME, (String) modelerSelect.get(DomainConstants.SELECT_NAME));
			results.add(DomainConstants.SELECT_REVISION,
					(String) modelerSelect.get(DomainConstants.SELECT_REVISION));
			
			// This second pass mirrors the first, so every attribute select added above gets a
			// matching result key. A name sent twice is added twice, but JsonObjectBuilder.add
			// replaces an existing name, so it appears once.
			for (int i = 0; i < jsonArray.size(); i++) {
				String name = jsonArray.getJsonObject(i).getString("name");
				switch (name) {
				case "Requirement Classification":
				case "Requirement Category":
				case "Priority":
				case "Difficulty":
				case "User Requirement Importance":
					results.add("attribute[" + name + "]",
							(String) modelerSelect.get("attribute[" + name + "]"));
					break;
				}
			}

			// JsonObjectBuilder.add rejects a null String with NullPointerException, so a select
			// that comes back without a value aborts the edit and answers 500.
			results.add(DomainConstants.SELECT_ATTRIBUTE_TITLE,
					(String) modelerSelect.get(DomainConstants.SELECT_ATTRIBUTE_TITLE));
			results.add("physicalid",
					(String) modelerSelect.get("physicalid"));
			results.add("modified",
					(String) modelerSelect.get("modified"));
			results.add("cestamp",
					(String) modelerSelect.get("cestamp"));

			// The commit happens only after every value has been read and placed into results.
			ContextUtil.commitTransaction(context);
			responseBuilder.add("status", "success");
			responseBuilder.add("reports", "");
			responseBuilder.add("results", results.build());

		} catch (Exception e) {
			if (context != null) {
				ContextUtil.abortTransaction(context);
			}
			e.printStackTrace();
			return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage()))
					.build();
		} finally {
			if (context != null) {
				RequirementUtilities.shutdownContext(context);
			}
		}

		return Response.ok(responseBuilder.build().toString(), MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Writes rich-text content for the object named by the pid path parameter through
	 * editRichObject and returns its type, name, revision, title and physical id. Unlike edit, the
	 * change action id comes from the request body's "ChangeActionID" rather than from the
	 * context's custom data. Any error aborts and answers 500.
	 */
	@PUT
	@Path("/model/editContent/{pid}")
	public Response editRichContent(@Context HttpServletRequest servletRequest,
			@Context HttpServletResponse servletResponse, @PathParam("pid") String objectId, String requestBody)
			throws Exception {
		JsonObjectBuilder responseBuilder = Json.createObjectBuilder();
		matrix.db.Context context = null;
		try {
			final String accept_language = servletRequest.getHeader("Accept-Language");
			Map<String, Object> loggedInUserDetails = null;
			try {
				loggedInUserDetails = authenticateAndValidate(servletRequest, requestBody);
			} catch (Exception e) {
				e.printStackTrace();
				return Response.status(Response.Status.UNAUTHORIZED).entity(
						RequirementUtilities.generateErrorMessage("Failed to authenticate the request", e.getMessage()))
						.build();
			}
			context = (matrix.db.Context) loggedInUserDetails.get("context");
			JsonObject requestJSON = (JsonObject) loggedInUserDetails.get("body");

			JsonArray jsonArray = requestJSON.getJsonArray("attributes");

			DomainObject requirementObject = null;
			DomainObject modelerReturn = null;
			StringList propertySelects = null;
			Map<?, ?> modelerSelect = null;
			String changeActionId = null;
			// Without the key the id stays null and no change action is applied; a non-string
			// value makes getString throw, which ends in a 500.
			if (requestJSON.containsKey("ChangeActionID"))
				changeActionId = requestJSON.getString("ChangeActionID");

			ContextUtil.startTransaction(context, true);
			if (UIUtil.isNotNullAndNotEmpty(changeActionId)) {
				ReqChangeUtil.SetChangeActionContext(changeActionId, context);
			}

			requirementObject = new DomainObject(objectId);
			// editRichObject returns the same object it received, after writing the decoded
			// attributes.
			modelerReturn = editRichObject(context, jsonArray, requirementObject, changeActionId);
			// A shorter select list than edit: no modified, cestamp or attribute values are
			// returned.
			propertySelects = new StringList();
			propertySelects.add(DomainConstants.SELECT_TYPE);
			propertySelects.add(DomainConstants.SELECT_NAME);
			propertySelects.add(DomainConstants.SELECT_REVISION);
			propertySelects.add(DomainConstants.SELECT_ATTRIBUTE_TITLE);
			propertySelects.add("physicalid");

			modelerSelect = modelerReturn.getInfo(context, propertySelects);

			JsonObjectBuilder results = Json.createObjectBuilder();
			JsonObjectBuilder typeBuilder = Json.createObjectBuilder();

			String typeValue = (String) modelerSelect.get(DomainConstants.SELECT_TYPE);
			String displayValue = RequirementUtilities.getTypeNls(context, typeValue, accept_language);
			typeBuilder.add("value", typeValue);
			typeBuilder.add("displayName", displayValue);
			results.add(DomainConstants.SELECT_TYPE, typeBuilder.build());

			results.add(DomainConstants.SELECT_NAME, (String) modelerSelect.get(DomainConstants.SELECT_NAME));
			results.add(DomainConstants.SELECT_REVISION,
					(String) modelerSelect.get(DomainConstants.SELECT_REVISION));

			results.add(DomainConstants.SELECT_ATTRIBUTE_TITLE,
					(String) modelerSelect.get(DomainConstants.SELECT_ATTRIBUTE_TITLE));
			results.add("physicalid",
					(String) modelerSelect.get("physicalid"));

			ContextUtil.commitTransaction(context);
			responseBuilder.add("status", "success");
			responseBuilder.add("reports", "");
			responseBuilder.add("results", results.build());

		} catch (Exception e) {
			if (context != null) {
				ContextUtil.abortTransaction(context);
			}
			e.printStackTrace();
			return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage()))
					.build();
		} finally {
			if (context != null) {
				RequirementUtilities.shutdownContext(context);
			}
		}

		return Response.ok(responseBuilder.build().toString(), MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Sets the status of the coverage link whose id is the pid path parameter. The body must be
	 * {"attribute":{"name":"Link Status","value":V}}, where V must equal the name of a
	 * ReqCoverageLinkStatus constant exactly. Validation failures answer 400; coverage-link errors
	 * answer 500 with a localized message, and success returns an empty results object.
	 */
	@PUT
	@Path("/model/updateLinkStatus/{pid}")
	public Response editLinkStatus(@Context HttpServletRequest servletRequest,
			@Context HttpServletResponse servletResponse, @PathParam("pid") String objectId, String requestBody)
			throws Exception {
		matrix.db.Context context = null;
		ReqCoverageLinkHelpers.ReqCoverageLinkStatus status = null;
		Map<String, Object> loggedInUserDetails = null;
		try {
			try {
				loggedInUserDetails = authenticateAndValidate(servletRequest, requestBody);
			} catch (Exception e) {
				return Response.status(Response.Status.UNAUTHORIZED).entity(
						RequirementUtilities.generateErrorMessage("Failed to authenticate the request", e.getMessage()))
						.build();
			}
			context = (matrix.db.Context) loggedInUserDetails.get("context");
			JsonObject requestBodyAsJson = (JsonObject) loggedInUserDetails.get("body");
			JsonObject attributeAsJsonObject = requestBodyAsJson.getJsonObject("attribute");
			String name = attributeAsJsonObject.getString("name");
			// Any other attribute name is rejected; the exception carries no message, so the 400
			// body's detail is null.
			if (!"Link Status".equals(name)) {
				throw new IllegalArgumentException();
			}
			String value = attributeAsJsonObject.getString("value");
			// Enum valueOf is case-sensitive and throws IllegalArgumentException for an unknown
			// name, which also ends in the 400.
			status = ReqCoverageLinkHelpers.ReqCoverageLinkStatus.valueOf(value);
		} catch (Exception e) {
			RequirementUtilities.shutdownContext(context);
			return Response.status(Response.Status.BAD_REQUEST).entity(RequirementUtilities.generateErrorMessage(
					"The client sent an invalid request, such as lacking required request body or parameter",
					e.getMessage())).build();
		}

		ContextUtil.startTransaction(context, true);
		try {
			// The path parameter is passed straight on as the coverage link id.
			ReqCoverageLinkAuthoring.setLinkStatus(context, objectId, status);

			ContextUtil.commitTransaction(context);
		} catch (ReqCoverageLinkException e) {

			if (e.getErrorCode() == ReqCoverageLinkException.ErrorCode.INTERNAL_ERROR) {
				e.printStackTrace();
			}

			if (ContextUtil.isTransactionActive(context)) {
				ContextUtil.abortTransaction(context);
			}
			String errorMessageNls = ReqCoverageLinkNls.buildCoverageLinkErrorNls(context, e);
			return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", errorMessageNls))
					.build();
		} finally {
			if (Objects.nonNull(context)) {
				RequirementUtilities.shutdownContext(context);
			}
		}

		// Reached only after a successful commit; the response carries the common status and
		// reports fields with an empty results object.
		JsonObjectBuilder responseBuilder = Json.createObjectBuilder();
		JsonObjectBuilder results = Json.createObjectBuilder();
		responseBuilder.add("status", "success");
		responseBuilder.add("reports", "");
		responseBuilder.add("results", results.build());
		return Response.ok(responseBuilder.build().toString(), MediaType.APPLICATION_JSON).build();

	}

	/**
	 * Removes each relationship listed in "relationship_physical_ids", choosing how by
	 * relationship type: derived-requirement links go through ReqCoverageLinkAuthoring,
	 * parameter-aggregation links through ReqParameterServices, and any other type through a
	 * generic detach. Every id gets its own transaction and lands in "Success" or "Fail".
	 * Coverage-link errors also get a localized "FailMessages" entry, and "PhysicalDelete" appears
	 * only when a generic detach was attempted.
	 */
	@POST
	@Path("/model/detach")
	public Response detach(@Context HttpServletRequest servletRequest, @Context HttpServletResponse servletResponse,
			String requestBody) throws Exception {
		matrix.db.Context context = null;
		List<String> relIds = null;
		Map<String, Object> loggedInUserDetails = null;
		try {
			// Validate
			try {
				loggedInUserDetails = authenticateAndValidate(servletRequest, requestBody);
			} catch (Exception e) {
				return Response.status(Response.Status.UNAUTHORIZED).entity(
						RequirementUtilities.generateErrorMessage("Failed to authenticate the request", e.getMessage()))
						.build();
			}

			context = (matrix.db.Context) loggedInUserDetails.get("context");
			JsonObject requestBodyAsJson = (JsonObject) loggedInUserDetails.get("body");
			// A missing key gives a null array, and a non-string element makes getValuesAs fail;
			// both end in the 400 below.
			JsonArray relPhysicalIds = requestBodyAsJson.getJsonArray("relationship_physical_ids");
			relIds = relPhysicalIds.getValuesAs(JsonString.class).stream().map(s -> s.getString())
					.collect(Collectors.toList());
		} catch (Exception e) {
			RequirementUtilities.shutdownContext(context);
			return Response.status(Response.Status.BAD_REQUEST).entity(RequirementUtilities.generateErrorMessage(
					"The client sent an invalid request, such as lacking required request body or parameter",
					e.getMessage())).build();
		}

		JsonArrayBuilder success = Json.createArrayBuilder();
		JsonArrayBuilder fail = Json.createArrayBuilder();


		// physicalDelete: a plain detach was attempted; isPhysicalDelete: at least one detach deleted the object
		boolean physicalDelete = false;
		boolean isPhysicalDelete = false;
		// Only coverage-link failures get an entry here. It is keyed by relationship id, so an id
		// listed twice keeps its last message.
		Map<String, String> failMessages = new HashMap<>();

		try {
			// Both schema names are resolved once before the loop; if this fails, nothing has been
			// attempted and the outer catch answers 500.
			String reqschema = ReqSchemaUtil.getDerivedRequirementRelationship(context);
			String paramschema = ReqSchemaUtil.getParameterAggregationRelationship(context);

			/* try to delete each relid */
			for (String relId : relIds) {
				// Each id is committed or aborted on its own, and an id is added to Success only
				// after its commit has returned.
				try {
					ContextUtil.startTransaction(context, true);
					DetachResult.RelLifecycle rslt = null;
					// The relationship is opened only to read its type name, which decides how it
					// is removed.
					DomainRelationship domrel = DomainRelationship.newInstance(context, relId);
					domrel.open(context);
					String relName = domrel.getTypeName();
					if (relName.equals(reqschema)) {
						ReqCoverageLinkAuthoring.delete(context, relId);
						
					} else {
						if (relName.equals(paramschema)) {
							ReqParameterServices.deletePlmParameter(context, relId);
						} else {
							// The flag is set before the detach runs, so a generic detach that
							// then throws still makes the response carry "PhysicalDelete", with
							// the value false unless another detach deleted its object.
							physicalDelete = true;
							// The operation takes a list, so the single id is wrapped; its outcome
							// is looked up again by that same id, and a missing entry leaves
							// isPhysicalDelete unchanged.
							rslt = IReqDetachOperation.create(context).process(Arrays.asList(relId)).relIdToLifecycle
									.get(relId);
							
							if (rslt == DetachResult.RelLifecycle.DELETE_DETACH) {
								isPhysicalDelete = true;
							}
						}
					}
					ContextUtil.commitTransaction(context);
					success.add(relId);

				} catch (ReqCoverageLinkException e) {
					if (e.getErrorCode() == ReqCoverageLinkException.ErrorCode.INTERNAL_ERROR) {
						e.printStackTrace();
					}
					ContextUtil.abortTransaction(context);
					fail.add(relId);
					failMessages.put(relId, ReqCoverageLinkNls.buildCoverageLinkErrorNls(context, e));
				} catch (Exception e) {
					ContextUtil.abortTransaction(context);
					fail.add(relId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ContextUtil.abortTransaction(context);
			return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage()))
					.build();
		} finally {
			RequirementUtilities.shutdownContext(context);
		}

		// This response uses the key "Fail", whereas the insert endpoints use "Failure".
		JsonObjectBuilder resultBuilder = Json.createObjectBuilder();
		resultBuilder.add("Success", success.build());
		resultBuilder.add("Fail", fail.build());
		if (!failMessages.isEmpty()) {
			resultBuilder.add("FailMessages", createFailMessagesReport(failMessages));
		}

		JsonObjectBuilder responseBuilder = Json.createObjectBuilder();
		responseBuilder.add("status", "success");
		responseBuilder.add("reports", "");
		responseBuilder.add("results", resultBuilder.build());

		// For ids [c1, p1], where c1 is a coverage link and p1 a generic link whose detach returns
		// DELETE_DETACH, both are in Success and "PhysicalDelete" is true; with only c1, the key
		// is left out.
		if (physicalDelete) {
			responseBuilder.add("PhysicalDelete", isPhysicalDelete);
		}
		return Response.ok(responseBuilder.build().toString(), MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Turns the relationship-id-to-message map into a JSON object with one property per failed id;
	 * the keys come out in HashMap order, which carries no meaning.
	 */
	private static JsonObjectBuilder createFailMessagesReport(Map<String, String> failMessages) {
		Objects.requireNonNull(failMessages);

		JsonObjectBuilder b = Json.createObjectBuilder();
		for (Map.Entry<String,String> e : failMessages.entrySet()) {
			b.add(e.getKey(), e.getValue());
		}
		return b;
	}

	/**
	 * Replaces each listed child link through IReqReplaceOperation, either by a new revision or by
	 * the latest revision, and reports the resulting object and link. All entries share one
	 * transaction, so any failure aborts every replacement and answers 500. Each result entry
	 * echoes the old object id, old link id, parent id and the context's change id, plus an
	 * "object" holding the revised object's selected values and the new link's values.
	 */
	@POST
	@Path("/model/replacebynewlatestrevision")
	public Response replaceByNewRevision(@Context HttpServletRequest servletRequest,
			@Context HttpServletResponse servletResponse, String requestBody) throws Exception {

		JsonObjectBuilder responseBuilder = Json.createObjectBuilder();
		matrix.db.Context context = null;
		try {
			final String accept_language = servletRequest.getHeader("Accept-Language");
			Map<String, Object> loggedInUserDetails = null;
			try {
				loggedInUserDetails = authenticateAndValidate(servletRequest, requestBody);
			} catch (Exception e) {
				return Response.status(Response.Status.UNAUTHORIZED).entity(
						RequirementUtilities.generateErrorMessage("Failed to authenticate the request", e.getMessage()))
						.build();
			}
			context = (matrix.db.Context) loggedInUserDetails.get("context");
			JsonObject requestJSON = (JsonObject) loggedInUserDetails.get("body");

			// The change id is only echoed in each result as "ChangeActionID", as "" when absent;
			// it is not applied as a change action context here.
			String changeId = "";
			if (Objects.isNull(context.getCustomData("Change Id")))
				changeId = "";
			else
				changeId = context.getCustomData("Change Id");

			ContextUtil.startTransaction(context, true);
			// Both keys are required: a missing array gives null and fails at size(), while a
			// missing "revise_mode" makes getString throw, so either aborts with 500.
			JsonArray array = requestJSON.getJsonArray("objects_to_revise");
			String reviseMode = requestJSON.getString("revise_mode");

			JsonArrayBuilder arrayObj = Json.createArrayBuilder();
			// Each of these relationship selects is copied into the output object using the first
			// value of its StringList.
			StringList rootConnectSelects = new StringList();
			rootConnectSelects.add("physicalid[connection]");
			rootConnectSelects.add("attribute[TreeOrder]");
			rootConnectSelects.add("id");
			rootConnectSelects.add("id[connection]");
			rootConnectSelects.add("from.physicalid[connection]");
			rootConnectSelects.add("type[connection]");
			StringList objSelects = new StringList();
			objSelects.add("physicalid");
			objSelects.add(DomainConstants.SELECT_ID);
			objSelects.add(DomainConstants.SELECT_NAME);
			objSelects.add(DomainConstants.SELECT_TYPE);
			objSelects.add(DomainConstants.SELECT_REVISION);
			objSelects.add(DomainConstants.SELECT_ATTRIBUTE_TITLE);
			objSelects.add("current.access[read]");
			objSelects.add("type.kindof");
			IReqReplaceOperation op = IReqReplaceOperation.create(context);
			// Only "replaceByNewRevision", ignoring case, selects NEW_REVISION; any other value,
			// for example "replaceByLatest", selects LATEST_REVISION.
			op.withMode(
					reviseMode.equalsIgnoreCase("replaceByNewRevision")
							? IReqReplaceOperation.Mode.NEW_REVISION
							: IReqReplaceOperation.Mode.LATEST_REVISION);

			for (int i = 0; i < array.size(); i++) {
				JsonObject obj = array.getJsonObject(i);
				String parentId = obj.getString("parent_id");
				String objid = obj.getString("object_id");
				String relId = obj.getString("rel_id");

				// The operation returns the id of the link that replaced relId; the reported
				// object is the last version of the original object, found through its physical
				// id.
				String newRelId = op.process(relId).resultRelId;

				DomainObject object = DomainObject.newInstance(context,
						ReqRevisionServices.getLastVersionPid(context,
								DomainObject.newInstance(context, objid).getPhysicalId(context)));
				JsonObjectBuilder father = Json.createObjectBuilder();
				JsonObjectBuilder childId = Json.createObjectBuilder();
				father.add("old_object_id", objid);
				father.add("old_rel_id", relId);
				father.add("parent_id", parentId);
				father.add("ChangeActionID", changeId);

				// The link data comes from the latest revision of the replacement link, not from
				// newRelId itself.
				DomainRelationship relationship = new DomainRelationship(
						ReqServices.getLatestRevisionRelId(context, newRelId));
				Hashtable<?, ?> allRelationshipData = relationship.getRelationshipData(context, rootConnectSelects);

				// The select equal to "type", ignoring case, is reported as a value plus localized
				// display name; every other select is reported as its raw string, with one getInfo
				// call per select.
				for (int j = 0; j < objSelects.size(); j++) {
					if (objSelects.get(j).equalsIgnoreCase("type")) {
						String typeValue = object.getInfo(context, objSelects.get(j));
						JsonObjectBuilder key = Json.createObjectBuilder();
						String nlsName = RequirementUtilities.getTypeNls(context, typeValue, accept_language);
						key.add("value", typeValue);
						key.add("displayName", nlsName);
						childId.add(objSelects.get(j), key);
					} else
						childId.add(objSelects.get(j), object.getInfo(context, objSelects.get(j)));

				}

				for (int k = 0; k < rootConnectSelects.size(); k++) {
					String value = ((StringList) allRelationshipData.get(rootConnectSelects.get(k))).get(0);
					childId.add(rootConnectSelects.get(k), value);
				}
				father.add("object", childId.build());
				arrayObj.add(father.build());
			}
			ContextUtil.commitTransaction(context);

			responseBuilder.add("status", "success");
			responseBuilder.add("reports", "");
			responseBuilder.add("results", arrayObj.build());

		} catch (Exception e) {
			if (context != null) {
				ContextUtil.abortTransaction(context);
			}
			e.printStackTrace();
			return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage()))
					.build();
		} finally {
			if (context != null) {
				RequirementUtilities.shutdownContext(context);
			}
		}

		return Response.ok(responseBuilder.build().toString(), MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Revises an optional root object and then replaces each listed child link, reattaching
	 * children to the new root. When "root_to_revise" is non-empty, the root gets a new revision
	 * without file copy; with a change id, Create and NewVersion events are logged for it. Each
	 * entry's link is then replaced through RequirementsConnectionAuthoringServices, and the
	 * result reports the new objects and links plus "rootObject". Everything runs in one
	 * transaction, so any failure aborts all of it and answers 500.
	 */
	@POST
	@Path("/model/topDownRevise")
	public Response topDownRevise(@Context HttpServletRequest servletRequest,
			@Context HttpServletResponse servletResponse, String requestBody) throws Exception {
		JsonObjectBuilder responseBuilder = Json.createObjectBuilder();
		matrix.db.Context context = null;
		try {
			final String accept_language = servletRequest.getHeader("Accept-Language");
			String changeId = null;
			Map<String, Object> loggedInUserDetails = null;
			try {
				loggedInUserDetails = authenticateAndValidate(servletRequest, requestBody);
			} catch (Exception e) {
				return Response.status(Response.Status.UNAUTHORIZED).entity(
						RequirementUtilities.generateErrorMessage("Failed to authenticate the request", e.getMessage()))
						.build();
			}
			context = (matrix.db.Context) loggedInUserDetails.get("context");
			JsonObject requestJSON = (JsonObject) loggedInUserDetails.get("body");

			if (context.getCustomData("Change Id") != null) {
				changeId = context.getCustomData("Change Id");
			}

			ContextUtil.startTransaction(context, true);
			JsonArrayBuilder arrayObj = Json.createArrayBuilder();
			StringList rootConnectSelects = new StringList();
			rootConnectSelects.add("physicalid[connection]");
			rootConnectSelects.add("attribute[TreeOrder]");
			rootConnectSelects.add("id");
			rootConnectSelects.add("id[connection]");
			rootConnectSelects.add("from.physicalid[connection]");
			rootConnectSelects.add("type[connection]");
			StringList objSelects = new StringList();
			objSelects.add("physicalid");
			objSelects.add(DomainConstants.SELECT_ID);
			objSelects.add(DomainConstants.SELECT_NAME);
			objSelects.add(DomainConstants.SELECT_TYPE);
			objSelects.add(DomainConstants.SELECT_REVISION);
			objSelects.add(DomainConstants.SELECT_ATTRIBUTE_TITLE);
			objSelects.add("current.access[read]");
			objSelects.add("type.kindof");
			DomainObject object = null;
			DomainObject domObject = null;
			DomainRelationship rel = null;
			JsonObjectBuilder childId = null;
			String rootPhysicalId = null;
			// The change action is applied only once the transaction is open and only for a
			// non-empty id from the context's custom data.
			if (UIUtil.isNotNullAndNotEmpty(changeId)) {
				ReqChangeUtil.SetChangeActionContext(changeId, context);
			}

			JsonObjectBuilder rootObj = Json.createObjectBuilder();
			// "root_to_revise" must be present as an object; {} skips the root revision, which
			// leaves rootPhysicalId null and rootObject empty.
			JsonObject obj = requestJSON.getJsonObject("root_to_revise");
			if (obj.size() != 0) {
				String objid = obj.getString("object_id");
				// The returned business object is opened only to read the new revision's id and
				// closed again once its physical id is known.
				BusinessObject busObj = ReqRevisionServices.addRevision(context, objid,
						ReqRevisionServices.AddVersionsMask.WITHOUT_FILE_COPY,
						ReqRevisionServices.AddVersionsOperations.REVISION);
				busObj.open(context);
				String newId = busObj.getObjectId();
				object = new DomainObject(newId);
				rootPhysicalId = object.getInfo(context, "physicalid");
				busObj.close(context);
				// Both events are logged under one "LogUnderAction" userfact: a Create event for
				// the new root marked as derived from the old id, and a NewVersion event for the
				// old object.
				if (UIUtil.isNotNullAndNotEmpty(changeId)) {
					LWCServices.beginUserfact(context, "LogUnderAction", "");
					  List<LWCEvent> events = new ArrayList<LWCEvent>(1);
				        LWCEvent event = new LWCEvent(rootPhysicalId, false, "Create", "");
				        event.setDerivedFromId(objid);
				        events.add(event);
				        events.add(new LWCEvent(objid, false, "NewVersion", ""));

				        // perform the actual logging
				        LWCServices.logEvents(context, events);
					LWCServices.endUserfact(context);
				}
				JsonObjectBuilder childObj = Json.createObjectBuilder();
				for (int j = 0; j < objSelects.size(); j++) {
					if (objSelects.get(j).equalsIgnoreCase("type")) {
						String typeValue = object.getInfo(context, objSelects.get(j));
						String nlsName = RequirementUtilities.getTypeNls(context, typeValue, accept_language);
						JsonObjectBuilder key = Json.createObjectBuilder();
						key.add("value", typeValue);
						key.add("displayName", nlsName);
						childObj.add(objSelects.get(j), key);
					} else
						childObj.add(objSelects.get(j), object.getInfo(context, objSelects.get(j)));
				}
				// "old_rootPhysicalId" holds the object_id exactly as the client sent it.
				rootObj.add("old_rootPhysicalId", objid);
				rootObj.add("root_object", childObj);
			}
			JsonArray array = requestJSON.getJsonArray("objects_to_revise");
			String reviseMode = requestJSON.getString("revise_mode");
			String connection = "";

			for (int i = 0; i < array.size(); i++) {
				JsonObject relData = array.getJsonObject(i);
				String parentId = relData.getString("parent_id");
				String objid = relData.getString("object_id");
				String relId = relData.getString("rel_id");
				// When a root was revised, every entry's parent is redirected to the new root. If
				// the root "R1" becomes "R2", an entry with parent_id "R1" is processed with "R2",
				// and one already naming "R2", ignoring case, keeps it; without a root revision
				// the parent is left unchanged.
				if (!parentId.equalsIgnoreCase(rootPhysicalId) && Objects.nonNull(rootPhysicalId)
						&& !"null".equalsIgnoreCase(rootPhysicalId))
					parentId = rootPhysicalId;

				DomainRelationship relationship = new DomainRelationship(relId);
				Hashtable<?, ?> relationshipData = relationship.getRelationshipData(context, rootConnectSelects);

				// The link's "id" value is mapped to its latest revision, and the details of that
				// revision feed the replace call below.
				String connectionId = ((StringList) relationshipData.get("id")).get(0);
				String newConnectionId = ReqServices.getLatestRevisionRelId(context, connectionId);

				rel = new DomainRelationship(newConnectionId);
				Hashtable<?, ?> allRelationshipData = rel.getRelationshipData(context, rootConnectSelects);

				// connection first holds the current link id and is then overwritten by the id
				// that replace returns.
				connection = ((StringList) allRelationshipData.get("id")).get(0);
				String connectionPhysicalId = ((StringList) allRelationshipData.get("physicalid[connection]")).get(0);
				String relationshipName = ((StringList) allRelationshipData.get("type[connection]")).get(0);

				String fromPhysicalId = ((StringList) allRelationshipData.get("from.physicalid[connection]")).get(0);

				// Both the child and the parent are resolved to object ids because replace takes
				// each one both as an object id and as the id sent by the client.
				domObject = new DomainObject(objid);
				String objectId = domObject.getInfo(context, DomainConstants.SELECT_ID);

				DomainObject parentdomObject = new DomainObject(parentId);
				String parentObjectId = parentdomObject.getInfo(context, DomainConstants.SELECT_ID);

				RequirementsConnectionAuthoringServices reqlinks = new RequirementsConnectionAuthoringServices();
				connection = reqlinks.replace(context, objectId, objid, connection, connectionPhysicalId, relationshipName,
						fromPhysicalId, parentObjectId, parentId, reviseMode, changeId);

				// As in replaceByNewRevision, the reported object is the last version of the
				// original child, found through its physical id.
				object = DomainObject.newInstance(context,
						ReqRevisionServices.getLastVersionPid(context, domObject.getPhysicalId(context)));
				JsonObjectBuilder father = Json.createObjectBuilder();
				childId = Json.createObjectBuilder();
				father.add("old_object_id", objid);
				father.add("old_rel_id", relId);
				father.add("parent_id", parentId);

				// The reported link values come from the latest revision of the link that replace
				// returned.
				DomainRelationship replacedRelationship = new DomainRelationship(
						ReqServices.getLatestRevisionRelId(context, connection));
				Hashtable<?, ?> replacedRelationshipData = replacedRelationship.getRelationshipData(context, rootConnectSelects);

				for (int j = 0; j < objSelects.size(); j++) {
					if (objSelects.get(j).equalsIgnoreCase("type")) {
						String typeValue = object.getInfo(context, objSelects.get(j));
						String nlsName = RequirementUtilities.getTypeNls(context, typeValue, accept_language);
						JsonObjectBuilder key = Json.createObjectBuilder();
						key.add("value", typeValue);
						key.add("displayName", nlsName);
						childId.add(objSelects.get(j), key);
					} else
						childId.add(objSelects.get(j), object.getInfo(context, objSelects.get(j)));
				}

				for (int k = 0; k < rootConnectSelects.size(); k++) {
					String value = ((StringList) replacedRelationshipData.get(rootConnectSelects.get(k))).get(0);
					childId.add(rootConnectSelects.get(k), value);
				}
				father.add("object", childId.build());
				arrayObj.add(father.build());
			}

			ContextUtil.commitTransaction(context);

			responseBuilder.add("status", "success");
			responseBuilder.add("reports", "");
			responseBuilder.add("results", arrayObj.build());
			// "rootObject" is always present and is an empty object when no root was revised.
			responseBuilder.add("rootObject", rootObj);
		} catch (Exception e) {
			if (context != null) {
				ContextUtil.abortTransaction(context);
			}
			e.printStackTrace();
			return Response.serverError().entity(RequirementUtilities.generateErrorMessage("error", e.getMessage()))
					.build();
		} finally {
			if (context != null) {
				RequirementUtilities.shutdownContext(context);
			}
		}

		return Response.ok(responseBuilder.build().toString(), MediaType.APPLICATION_JSON).build();
	}

	/**
	 * Writes each attribute of jsonArray to "<name>_RTE" after base64-decoding its value, then, if
	 * a change action id is given, logs an Update event for the object. Each element needs string
	 * "name" and "value" members, or getString throws and the caller aborts. It returns the same
	 * object it received.
	 */
	private DomainObject editRichObject(matrix.db.Context context, JsonArray jsonArray,
			DomainObject requirementObject, String changeActionId) throws Exception {

		for (int j = 0; j < jsonArray.size(); j++) {

			JsonObject attribute = jsonArray.getJsonObject(j);

			String keyString = attribute.getString("name");
			String valueString = attribute.getString("value");

			// For {"name":"Description","value":"<base64 text>"} the decoded text is stored in
			// attribute "Description_RTE".
			valueString = RequirementUtilities.base64Decode(valueString);

			requirementObject.setAttributeValue(context, keyString + "_RTE", valueString);
		}
		// Logging is best effort: a MatrixException is printed and swallowed, so the attribute
		// writes stay in the caller's transaction. When beginUserfact returns null, the event list
		// stays empty and logEvents is still called with it.
		if (UIUtil.isNotNullAndNotEmpty(changeActionId)) {
			try {
				String result = LWCServices.beginUserfact(context, "MODIFY", "");
				  List<LWCEvent> events = new ArrayList<LWCEvent>(1);
				if (result != null) {
					events.add(new LWCEvent(requirementObject.getInfo(context, "physicalid"), false,"Update",""));
				}
				// perform the actual logging
		        LWCServices.logEvents(context, events);
				LWCServices.endUserfact(context);

			}

			catch (MatrixException e) {
				e.printStackTrace();

			}
		}

		return requirementObject;
	}
}
