/*
 * Tests service-level endpoints over HTTP, and calls admin and social-app handlers directly,
 * checking status codes and JSON answers. Several tests change shared schema state (the
 * TRM_TRC_URL expression, a type property, the versioning mode, the legacy coverage-link switch)
 * and put it back in finally blocks, so later tests see the defaults. The adminAs helpers and the
 * inline TRMSwym subclass replace sign-in with a chosen Context. That lets a test pass null
 * request and response and afterwards check that the handler shut the context down, seen as
 * getUser() returning null.
 */
package com.lanvebex.requirements.rest;

import static com.lanvebex.requirements.rest.BrowsingHttpTest.ok;
import static com.lanvebex.requirements.rest.TrmServer.answer;
import static com.lanvebex.requirements.rest.TrmServer.get;
import static com.lanvebex.requirements.rest.TrmServer.json;
import static com.lanvebex.requirements.rest.TrmServer.post;
import static com.lanvebex.requirements.rest.TrmServer.request;
import static com.lanvebex.requirements.rest.TrmServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.requirements.ReqCoverageLinkSettings;
import com.lanvebex.requirements.rest.authoring.TRMAdmin;
import com.lanvebex.requirements.rest.authoring.TRMSwym;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.JsonObject;
import jakarta.servlet.http.HttpServletRequest;

import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import matrix.db.Context;
import matrix.db.Schema;

import org.junit.jupiter.api.Test;

/** Start, sign-in and licence, preferences, TRC session, admin status and switches, collaborative spaces over HTTP. */
class ServiceHttpTest {

    @Test
    void licensedCallIsRefusedAndNoSignInGivesNoContext() throws Exception {
        // A CSRF token taken from a browsing answer is put into the POST body, so the refusal
        // comes from the licence check rather than a missing token.
        String csrf = ok(get("browsing/model/custom/Requirement")).getJsonObject("csrf").toString();
        HttpResponse<String> r = post("authoring/model/Requirement/create", "{\"attributes\":[],\"csrf\":" + csrf + "}");
        assertEquals(401, r.statusCode());
        assertEquals("No licence for product ENO_RNM_TP", json(r.body()).getString("message"));
        // Only the URI of the helper's request is reused, so headers the helper would add are not
        // sent. The service then cannot build a context and answers 500.
        HttpResponse<String> anonymous = TrmServer.client.send(HttpRequest.newBuilder(request("res/preferences/displayname").build().uri()).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(500, anonymous.statusCode());
        assertTrue(anonymous.body().contains("Authorization header"), anonymous.body());
    }

    @Test
    void preferences() throws Exception {
        JsonObject names = ok(get("res/preferences/displayname")).getJsonObject("results");
        // Each type maps to a JSON text of display settings, which has to be parsed a second time.
        assertEquals("100", json(names.getString("Requirement")).getString("treeDisplayTitleMaxSize"));
        assertEquals("false", ok(get("res/preferences/reqconfig/TRM_TRC_Enabled")).getJsonObject("results").getString("value"));
    }

    @Test
    void trcSessionIsKeptAndDisconnectedWhenTheSessionEnds() throws Exception {
        CompletableFuture<String> disconnect = new CompletableFuture<>();
        // Port 0 takes any free port. The handler records the body of the disconnect call and
        // answers 204, where -1 means no response body.
        HttpServer trc = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        trc.createContext("/trc/Disconnect", x -> {
            disconnect.complete(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            x.sendResponseHeaders(204, -1);
            x.close();
        });
        trc.start();
        // Points the service at this local server. The expression is reset to empty in finally so
        // other tests make no outbound calls.
        Schema.get().setExpression("TRM_TRC_URL", "http://localhost:" + trc.getAddress().getPort() + "/trc");
        try {
            // An empty body is refused. A body with a sessionId is stored in the HTTP session and
            // read back with the company data.
            assertEquals(500, post("res/TRCSessionId", "").statusCode());
            assertEquals(200, post("res/TRCSessionId", "{\"sessionId\":\"trc/42\"}").statusCode());
            JsonObject info = ok(get("res/TRCSessionInfo")).getJsonObject("results");
            assertEquals("trc/42", info.getString("TRCSessionId"));
            assertEquals("Company One", info.getString("companyName"));
            assertEquals("CO-0001", info.getString("companyId"));

            // Finds the client's JSESSIONID cookie. getId turns the cookie value into the session
            // id that the server's session handler can invalidate.
            String cookie = ((java.net.CookieManager) TrmServer.client.cookieHandler().get()).getCookieStore()
                    .get(URI.create("http://localhost/")).stream().filter(c -> c.getName().equals("JSESSIONID")).findFirst().map(HttpCookie::getValue).get();
            TrmServer.web.getSessionHandler().invalidate(TrmServer.web.getSessionHandler().getSessionIdManager().getId(cookie));
            // Ending the session must post the stored id form-encoded, with "/" sent as %2F. The
            // wait is capped at 10 seconds so a missing call fails the test instead of hanging.
            assertEquals("sessionId=trc%2F42", disconnect.get(10, TimeUnit.SECONDS));
        } finally {
            Schema.get().setExpression("TRM_TRC_URL", "");
            trc.stop(0);
        }
    }

    @Test
    void versioningModeStatus() throws Exception {
        JsonObject status = ok(get("admin/types/NLVStatus"));
        assertEquals("Linear", status.getJsonObject("result").getString("Mode"));
        // Setting one type's availability to STUDY makes the status report Inconsistent, with
        // details keyed by property and then by type. The finally block restores NONE.
        Schema.get().setTypeProperty("Requirement", "IPML.NonLinearVersioningAvailability", "STUDY");
        try {
            status = ok(get("admin/types/NLVStatus"));
            assertEquals("Inconsistent", status.getJsonObject("result").getString("Mode"));
            assertEquals("STUDY", status.getJsonObject("details").getJsonObject("IPML.NonLinearVersioningAvailability").getString("Requirement"));
        } finally {
            Schema.get().setTypeProperty("Requirement", "IPML.NonLinearVersioningAvailability", "NONE");
        }
    }

    /** The admin's versioning-mode switch, started right behind the licence check (in authenticateAndValidate); read back by the status. */
    @Test
    void versioningModeSwitchIsForAdminsAndReadBackByTheStatus() throws Exception {
        Context user = new Context(TrmServer.USER);
        // A non-admin context gets 500, and the handler still shuts that context down.
        assertEquals(500, adminAs(user).nlvActivation(null, null, "{}").getStatus());
        assertNull(user.getUser()); // its context shut down
        TRMAdmin admin = adminAs("Rest Admin");
        try {
            assertEquals(200, admin.nlvActivation(null, null, "{}").getStatus());
            assertEquals("Hybrid NLV", ok(get("admin/types/NLVStatus")).getJsonObject("result").getString("Mode"));
        } finally {
            // Deactivation runs in finally so the mode returns to Linear even when an assertion
            // fails, which the following check confirms.
            assertEquals(200, admin.nlvDeactivation(null, null, "{}").getStatus());
        }
        assertEquals("Linear", ok(get("admin/types/NLVStatus")).getJsonObject("result").getString("Mode"));
    }

    /** The legacy coverage-link switch, started right behind the licence check: for administrators, with a boolean "activate". */
    @Test
    void legacyCoverageLinkSwitchIsForAdmins() throws Exception {
        Context user = new Context(TrmServer.USER);
        // user is kept alive for reading the setting afterwards, while signedIn is handed to the
        // handler, which shuts it down.
        Context signedIn = new Context(TrmServer.USER);
        assertEquals(401, adminAs(signedIn).setLegacyCoverageLinks(null, null, "{\"activate\":true}").getStatus());
        assertNull(signedIn.getUser()); // its context shut down
        TRMAdmin admin = adminAs("Rest Admin");
        // A non-boolean "activate" is refused with 400 and an empty message.
        assertEquals("", answer(400, admin.setLegacyCoverageLinks(null, null, "{\"activate\":\"yes\"}")).getString("message"));
        try {
            assertEquals("success", answer(200, admin.setLegacyCoverageLinks(null, null, "{\"activate\":true}")).getString("status"));
            assertTrue(ReqCoverageLinkSettings.isLegacyCoverageLinkLogic(user));
        } finally {
            assertEquals(200, admin.setLegacyCoverageLinks(null, null, "{\"activate\":false}").getStatus());
        }
        assertFalse(ReqCoverageLinkSettings.isLegacyCoverageLinkLogic(user));
    }

    /** TRMAdmin behind the licence check whose sign-in gives the one context ctx. */
    static TRMAdmin adminAs(Context ctx) {
        // Every call hands back the same context, so the test can inspect it after the handler
        // ran. The raw Map holds the context and the parsed payload under the keys the handler
        // reads.
        return new TRMAdmin() {
            @Override
            protected Map authenticateAndValidate(HttpServletRequest request, String payload) {
                return Map.of("context", ctx, "body", json(payload));
            }
        };
    }

    /**
     * Makes a fresh Context for the named user on each call. It is used for the admin account,
     * whose context the test does not inspect.
     */
    static TRMAdmin adminAs(String user) {
        return new TRMAdmin() {
            @Override
            protected Map authenticateAndValidate(HttpServletRequest request, String payload) {
                return Map.of("context", new Context(user), "body", json(payload));
            }
        };
    }

    @Test
    void collaborativeSpacesAreEmptyWithoutLicence() throws Exception {
        // Over HTTP the list is empty. The direct call then shows the handler shutting down the
        // context it was given, even with null request and response.
        assertTrue(ok(get("util/collabspace")).getJsonArray("results").isEmpty());
        Context signedIn = new Context(TrmServer.USER);
        new TRMSwym() {
            @Override
            public Context getAuthenticatedContext(HttpServletRequest request, boolean unused) {
                return signedIn;
            }
        }.listCollaborativeSpace(null, null);
        assertNull(signedIn.getUser()); // its context shut down
    }
}
