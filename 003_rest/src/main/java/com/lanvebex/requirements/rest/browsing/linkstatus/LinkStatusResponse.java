/*
 * Turns a link-status result, or an exception, into the JSON body returned to the client, kept as
 * an unbuilt JsonObjectBuilder until toJsonObject is called. On success the body is
 * {"status":"success","results":{"Success":{...},"Failure":{...}}}: Success maps each object id to
 * its covers and refined-into statuses, and Failure maps each id to an error message. On an
 * exception it is {"status":"error","message":...}. asResponseStatus renders the status enums as
 * capitalized words.
 */
package com.lanvebex.requirements.rest.browsing.linkstatus;

import com.lanvebex.requirements.reqOperations.LinkStatusHelpers.LinkStatus;
import com.lanvebex.requirements.reqOperations.interfaces.LinkStatusResult;
import com.lanvebex.requirements.reqOperations.interfaces.LinkStatusResult.LinkStatusErrorEntry;
import com.lanvebex.requirements.reqOperations.interfaces.LinkStatusResult.LinkStatusResultEntry;
import com.lanvebex.requirements.rest.util.ReqWSConstants;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class LinkStatusResponse {

    /**
     * Exceptions from the report builders, such as IllegalArgumentException for a status
     * asResponseStatus does not handle, propagate to the caller instead of becoming an error
     * payload.
     */
    public static LinkStatusResponse create(
        LinkStatusResult jResultPayload,
        String langCode) throws Exception
    {
        Objects.requireNonNull(jResultPayload);
    
        JsonObjectBuilder jResultResponsePayload = Json.createObjectBuilder();
        jResultResponsePayload.add("status", ReqWSConstants.SUCCESS);
        jResultResponsePayload.add(
            "results",
            createLinkStatusReport(
                jResultPayload,langCode
            ));
        return new LinkStatusResponse(jResultResponsePayload);
    };

    /**
     * Builds an error payload with status "error" and the exception message ("" when it has none).
     */
    public static LinkStatusResponse create(
        Exception e, String langCode
    ) {
        Objects.requireNonNull(e);

        JsonObjectBuilder jExceptionResponsePayload = Json.createObjectBuilder();
        jExceptionResponsePayload.add("status", ReqWSConstants.ERROR);
        jExceptionResponsePayload.add("message", Objects.toString(e.getMessage(), ""));
        return new LinkStatusResponse(jExceptionResponsePayload);
    }

    public JsonObject toJsonObject() {
        return jResponsePayload.build();
    }
        


    // PRIVATE

    private LinkStatusResponse(JsonObjectBuilder payload) {
        this.jResponsePayload = payload;
    }
    
    /**
     * Both sections are always present, so a result with no failures still carries "Failure":{},
     * and one with no successes carries "Success":{}.
     */
    private static JsonObjectBuilder createLinkStatusReport(
        LinkStatusResult linkStatusResultPayload,
        String langCode) throws Exception
    {
        final JsonObjectBuilder allReport = Json.createObjectBuilder();
    
        allReport.add(
            "Success",
            createLinkStatusSuccessReport(linkStatusResultPayload)
        );
    
        allReport.add(
            "Failure",
            createLinkStatusFailureReport(
                linkStatusResultPayload,
                langCode
            )
        );

        return allReport;
    }
    
    private static JsonObjectBuilder createLinkStatusSuccessReport(
        LinkStatusResult linkStatusResultPayload)
    {
        final JsonObjectBuilder linkStatusResultReport = Json.createObjectBuilder();
    
        final Set<Map.Entry<String, LinkStatusResultEntry>>
        pidToResultEntries = linkStatusResultPayload.pidToLinkStatusResultEntry.entrySet()
        ;
    
        for (Map.Entry<String, LinkStatusResultEntry> pidToResultEntry: pidToResultEntries) {
            final String pid = pidToResultEntry.getKey();
            final LinkStatusResultEntry resultEntry = pidToResultEntry.getValue();
    
            final LinkStatus coversStatus = resultEntry.coversStatus;
            final LinkStatus refinedIntoStatus = resultEntry.refinedIntoStatus;
    
            final JsonObjectBuilder jResultReport = Json.createObjectBuilder();
    
            // A null status omits its key, so an id with both statuses null appears as an empty
            // object, e.g. "id1":{}.
            if (Objects.nonNull(coversStatus)) {
                jResultReport.add(
                    "ds6w:covers",
                    asResponseStatus(coversStatus));
            }
    
            if (Objects.nonNull(refinedIntoStatus)) {
                jResultReport.add(
                    "ds6w:refinedInto",
                    asResponseStatus(refinedIntoStatus));
            }

            // Keys come from a map's entry set, so each object id appears once, in the map's
            // iteration order.
            linkStatusResultReport.add(pid, jResultReport);
        }
    
    
        return linkStatusResultReport;
    }

    private static JsonObjectBuilder createLinkStatusFailureReport(
        LinkStatusResult linkStatusResultPayload,
        String langCode)
    {
        final JsonObjectBuilder linkStatusErrorReport = Json.createObjectBuilder();

        final Set<Map.Entry<String, LinkStatusErrorEntry>>
        pidToErrorEntries = linkStatusResultPayload.pidToLinkStatusErrorEntry.entrySet()
        ;

        for (Map.Entry<String, LinkStatusErrorEntry> pidToErrorEntry: pidToErrorEntries) {
            final String pid = pidToErrorEntry.getKey();
            final LinkStatusErrorEntry statusErrorEntry = pidToErrorEntry.getValue();
    
            final JsonObjectBuilder jErrorReport = Json.createObjectBuilder();
    
            // JsonObjectBuilder.add rejects a null value with NullPointerException, so a null
            // message fails the whole response.
            jErrorReport.add(
                "message",
                statusErrorEntry.message);
    
            linkStatusErrorReport.add(pid, jErrorReport);
        }

        return linkStatusErrorReport;
           
    }

    /**
     * Maps each known status to its display word, e.g. SUSPECT to "Suspect"; any other value, null
     * included, passes every check and throws IllegalArgumentException, which propagates out of
     * create.
     */
    private static String asResponseStatus(LinkStatus linkStatus) {
        if (linkStatus == LinkStatus.NONE) {
            return "None";
        }
    
        if (linkStatus == LinkStatus.INVALID) {
            return "Invalid";
        }
    
        if (linkStatus == LinkStatus.SUSPECT) {
            return "Suspect";
        }
    
        if (linkStatus == LinkStatus.VALID) {
            return "Valid";
        }
        
        throw new IllegalArgumentException(UNHANDLED_LINK_STATUS);
    }
    
    private static String UNHANDLED_LINK_STATUS = "Unhandled link status. Only NONE, INVALID, SUSPECT and VALID statuses are handled";


    /**
     * Left unbuilt so that toJsonObject produces the JsonObject when asked.
     */
    private final JsonObjectBuilder jResponsePayload;
}
