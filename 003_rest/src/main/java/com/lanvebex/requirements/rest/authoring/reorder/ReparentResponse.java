/*
 * Holds a JSON payload for a reparent call. The ReparentResult factory produces status "success"
 * and a report keyed by input relationship id. The Exception factory produces status "error" and a
 * message. The report gives each input relationship's lifecycle status, its resulting relationship
 * and its tree order. It then adds "internalImpacts" or "reset", depending on the type of the
 * result's detail.
 */
package com.lanvebex.requirements.rest.authoring.reorder;

import com.lanvebex.requirements.reqOperations.interfaces.ReparentResult;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class ReparentResponse {

	/**
	 * Serialize a ReparentResult object into a JSON response object.
	 * 
	 * @param reparentResult
	 * @param lang
	 * @return
	 * @throws Exception
	 */
	public static ReparentResponse create(final ReparentResult reparentResult, final String lang) throws Exception {
		
		Objects.requireNonNull(reparentResult);
		
		final JsonObjectBuilder jResponsePayload = Json.createObjectBuilder();
		jResponsePayload.add("status", "success");
		jResponsePayload.add("results", createReparentReport(reparentResult, lang));

		return new ReparentResponse(jResponsePayload);
	}
	
	/**
	 * Create an error response from the given <em>critical</em> exception.
	 * 
	 * @param exception
	 * @param language
	 * @return
	 */
	public static ReparentResponse create(final Exception exception, final String language) {
		
		Objects.requireNonNull(exception);
		
		final JsonObjectBuilder jResponsePayload = Json.createObjectBuilder();
		jResponsePayload.add("status", "error");
		// If the exception has no message, toString is used instead; for example, a bare
		// NullPointerException yields "java.lang.NullPointerException".
		jResponsePayload.add("message", Objects.toString(exception.getMessage(), exception.toString()));

		return new ReparentResponse(jResponsePayload);
	}

	public JsonObject toJsonObject() {
		
		return this.jResponsePayload.build();
	}	

	private ReparentResponse(final JsonObjectBuilder jResponsePayload) {
		this.jResponsePayload = jResponsePayload;
	}

	private final JsonObjectBuilder jResponsePayload;

	/**
	 * Example: input "r1" whose entry has result "r2", with tree order 3.0 for r2, gives "r1":
	 * {"status": ..., "result": "r2", "order": 3.0}.
	 */
	private static JsonObjectBuilder createReparentReport(final ReparentResult reparentResult, final String language) throws Exception {

		final JsonObjectBuilder jReparentReport = Json.createObjectBuilder();
		{
			// For each input relationship, report its status, the resulting relationship
			// and the tree order of the resulting relationship.
			
			final Set<Map.Entry<String, ReparentResult.ReparentResultEntry>> entries = reparentResult.relIdToReparentResultEntry.entrySet();
			
			for (Map.Entry<String, ReparentResult.ReparentResultEntry> entry : entries) {

					final String srcRelIdName = entry.getKey();
					final ReparentResult.ReparentResultEntry reparentResultEntry = entry.getValue();

					final String resultRelIdName = reparentResultEntry.resultRelId;

					// order value of the cloned or moved rel
					final Double order = reparentResult.relIdToTreeOrder.get(resultRelIdName);

					final JsonObjectBuilder innerObject = Json.createObjectBuilder();
					innerObject.add("status", asResponseStatus(reparentResultEntry.inputRelStatus));
					innerObject.add("result", reparentResultEntry.resultRelId);
					innerObject.add("order", order);
					
					// Report keys are source relationship ids, in the map's entry-set order.
					jReparentReport.add(srcRelIdName, innerObject);
			}
		}
		
		// With no detail, the report holds only the per-relationship entries.
		if (Objects.isNull(reparentResult.detail)) {
			
			return jReparentReport;
		}
		
		if (reparentResult.detail instanceof ReparentResult.NextSiblingImpacted) {
			
			final ReparentResult.NextSiblingImpacted result = (ReparentResult.NextSiblingImpacted) reparentResult.detail;
			final JsonObjectBuilder impactsReport = Json.createObjectBuilder();
			
			final String impactedRelId = result.relId;
			final Double newTreeOrder = reparentResult.relIdToTreeOrder.get(impactedRelId);
			// Only the single impacted sibling is reported, mapped to its new tree order.
			impactsReport.add(impactedRelId, newTreeOrder);
			
			jReparentReport.add("internalImpacts", impactsReport);
			return jReparentReport;
		}
		
		if (reparentResult.detail instanceof ReparentResult.AllSiblingsReset) {
			jReparentReport.add("reset", true);
			return jReparentReport;
		}
		
		// Any other detail type adds nothing to the report.
		return jReparentReport;
	}
	
	/**
	 * Only DELETE_REPARENT maps to "delete"; every other value, including null, gives "keep".
	 */
	private static String asResponseStatus(final ReparentResult.RelLifecycle relLifecycle) {
		
		if (relLifecycle == ReparentResult.RelLifecycle.DELETE_REPARENT) {
			return "delete";
		}

		return "keep";
	}

}
