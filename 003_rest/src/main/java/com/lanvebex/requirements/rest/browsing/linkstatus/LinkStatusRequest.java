/*
 * Turns a JSON request body into an immutable pair of object ids and a link direction.
 * fromJsonObject reads the "objs" array as strings and maps the "direction" text onto one of three
 * Direction values, throwing for any other text. The constructor is private, so the factory is the
 * only way to create an instance, and every instance has a non-null direction.
 */
package com.lanvebex.requirements.rest.browsing.linkstatus;

import com.lanvebex.requirements.reqOperations.interfaces.IReqLinkStatusOperation;

import jakarta.json.JsonObject;
import jakarta.json.JsonString;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public final class LinkStatusRequest {

    public static LinkStatusRequest fromJsonObject(JsonObject jRequestPayload) {
        Objects.requireNonNull(jRequestPayload);


        // A missing "objs" key makes getJsonArray return null and this line throw
        // NullPointerException; a non-string element fails with ClassCastException when getString
        // is reached.
        List<String> inputIds = jRequestPayload.getJsonArray("objs").getValuesAs(JsonString.class).stream().map(x -> x.getString()).collect(Collectors.toList());

        IReqLinkStatusOperation.Direction direction = null;
        
        // getString throws NullPointerException when "direction" is absent; the matching below is
        // case-sensitive, so "Covers" reaches the else branch.
        final String directionStr = jRequestPayload.getString("direction");
        if (directionStr.equals("covers")) {
            direction = IReqLinkStatusOperation.Direction.COVERS;
        }

        else if (directionStr.equals("refined_into")) {
            direction = IReqLinkStatusOperation.Direction.REFINED_INTO;
            
        }
        else if (directionStr.equals("all")) {
            direction = IReqLinkStatusOperation.Direction.ALL;
        } 
        else {
            throw new IllegalArgumentException(INVALID_DIRECTION);
        }

        return new LinkStatusRequest(inputIds, direction);
    }
    

    private static String INVALID_DIRECTION = "Invalid direction: must be either \"covers\" or \"refined_into\" or \"all\"";

    private LinkStatusRequest(
        List<String> inputIds,
        IReqLinkStatusOperation.Direction direction)
    {
        this.inputIds = inputIds;
        this.direction = direction;
    }
    
    public final List<String> inputIds;
    public final IReqLinkStatusOperation.Direction direction;
}
