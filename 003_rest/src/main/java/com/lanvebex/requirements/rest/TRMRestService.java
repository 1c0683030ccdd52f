/*
 * Authenticates a REST request, checks licensing, parses its JSON body and validates a CSRF token
 * before any work is done. Subclasses call one of the two protected methods and get back a map
 * with the opened context under "context" and the parsed JsonObject under "body". The two methods
 * differ only in where the token is looked up: payload or parameters, or a fixed header.
 */
package com.lanvebex.requirements.rest;

import com.lanvebex.enovia.webapps.richeditor.util.JsonUtil;
import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.requirements.ReqCodeHelpers;
import com.lanvebex.requirements.rest.util.RequirementUtilities;
import com.matrixone.apps.domain.util.ENOCsrfGuard;

import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import matrix.db.Context;

public abstract class TRMRestService extends RestService {

    private static final String CSRF_TOKEN_NOT_FOUND_IN_PAYLOAD = "CSRF Token not found. Expected in the request payload";
    private static final String CSRF_TOKEN_NOT_FOUND_IN_HEADER = "CSRF Token not found. Expected in the request header (ENO_CSRF_TOKEN)";

    /**
     * Steps run in a fixed order: authenticated context, license check, JSON parse, token lookup,
     * guard validation; an exception from any step propagates and no map is returned. The returned
     * context stays open, so the caller owns it and must shut it down, as the admin endpoints do.
     */
    protected Map authenticateAndValidate(HttpServletRequest request, String payloadString) throws Exception {
        Objects.requireNonNull(request);
        Objects.requireNonNull(payloadString);
        Map response = new HashMap();
        Context context = getAuthenticatedContext(request, true);
        RequirementUtilities.checkLicenseRequirements(context);
        JsonObject payload = JsonUtil.buildJsonObj(payloadString);

        CsrfToken csrfToken = getCsrfTokenFromRequestPayload(request, payload);
        ENOCsrfGuard.validateRequest(context, request.getSession(), csrfToken.name, csrfToken.value);
        response.put("context", context);
        response.put("body", payload);
        return response;

    }

    /**
     * Same sequence as authenticateAndValidate, but the token must come from the ENO_CSRF_TOKEN
     * header; the body is still parsed and returned although no token is read from it.
     */
    protected Map authenticateAndValidateByCSRFHeader(HttpServletRequest request, String payloadString) throws Exception {
        Objects.requireNonNull(request);
        Objects.requireNonNull(payloadString);
        Map response = new HashMap();
        Context context = getAuthenticatedContext(request, true);
        RequirementUtilities.checkLicenseRequirements(context);
        JsonObject payload = JsonUtil.buildJsonObj(payloadString);

        CsrfToken csrfToken = getCsrfTokenFromRequestHeader(request);
        ENOCsrfGuard.validateRequest(context, request.getSession(), csrfToken.name, csrfToken.value);
        response.put("context", context);
        response.put("body", payload);
        return response;

    }

    private CsrfToken getCsrfTokenFromRequestPayload(HttpServletRequest request, JsonObject payload) throws Exception {
        Objects.requireNonNull(request);
        Objects.requireNonNull(payload);
        // Try to find the token in the JSON payload
        if (payload.containsKey("csrf")) {
            // The payload form wins when a "csrf" key exists. For
            // {"csrf":{"csrfTokenName":"X","X":"abc"}} the name is X and the value abc, because
            // the name field says which sibling key holds the value. A missing key makes getString
            // throw instead of falling back to the parameters.
            JsonObject csrfJson = payload.getJsonObject("csrf");
            final String csrfTokenName = csrfJson.getString("csrfTokenName");
            final String csrfTokenValue = csrfJson.getString(csrfTokenName);
            return new CsrfToken(csrfTokenName, csrfTokenValue);
        } else {
            // The fallback uses the same indirection with request parameters, e.g.
            // csrfTokenName=X&X=abc; an absent or empty name parameter falls through to the
            // exception below.
            final String csrfTokenName = request.getParameter("csrfTokenName");
            if (ReqCodeHelpers.nonNullAndNonEmpty(csrfTokenName)) {
                final String csrfTokenValue = request.getParameter(csrfTokenName);
                return new CsrfToken(csrfTokenName, csrfTokenValue);
            }
        }
        throw new Exception(CSRF_TOKEN_NOT_FOUND_IN_PAYLOAD);
    }

    private CsrfToken getCsrfTokenFromRequestHeader(HttpServletRequest request) throws Exception {
        Objects.requireNonNull(request);
        final String csrfTokenValue = request.getHeader("ENO_CSRF_TOKEN");

        if (ReqCodeHelpers.nonNullAndNonEmpty(csrfTokenValue)) {
            return new CsrfToken("ENO_CSRF_TOKEN", csrfTokenValue);
        }

        throw new Exception(CSRF_TOKEN_NOT_FOUND_IN_HEADER);
    }

    /**
     * Name/value pair handed to ENOCsrfGuard.validateRequest; the name is fixed to ENO_CSRF_TOKEN
     * on the header path and chosen by the request on the other paths.
     */
    private class CsrfToken {

        public final String name;
        public final String value;

        public CsrfToken(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
