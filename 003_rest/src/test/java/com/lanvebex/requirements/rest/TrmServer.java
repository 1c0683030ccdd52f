/*
 * Shared fixture for the REST tests. On class load, a static block starts an embedded Jetty server
 * with the Jersey application on a free port. It then builds a data tree through TRMAuthoring: a
 * specification holding a chapter, two requirements, a parameter aggregated under the first
 * requirement, and a coverage link between the two requirements. Tests reach the endpoints over
 * HTTP with get and post, through one client that keeps its cookies between calls. They can also
 * call TRMAuthoring directly through authoring or authoringAs, which skip sign-in. All state is
 * static and is built once, so every test that touches the class sees the same data.
 */
package com.lanvebex.requirements.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvebex.requirements.reqOperations.ReqCoverageLinkAuthoring;
import com.lanvebex.requirements.rest.authoring.TRMAuthoring;
import com.lanvebex.requirements.rest.util.ReqSessionListener;
import com.lanvebex.requirements.rest.util.RequirementsModeler;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MqlUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.db.RelationshipType;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/** The war as the container runs it (Jersey servlet of RequirementsModeler, the session listener) on a free port, a client with its session, data, and TRMAuthoring behind the licence check. */
final class TrmServer {

    static final String USER = "Rest User";
    /**
     * Port 0 lets the operating system pick a free port. The real port is known only after start,
     * and request reads it from the first connector.
     */
    static final Server server = new Server(0);
    /**
     * The SESSIONS option gives the context HTTP sessions, without which the session listener
     * added below would receive no session events.
     */
    static final ServletContextHandler web = new ServletContextHandler(ServletContextHandler.SESSIONS);
    /**
     * The cookie manager stores cookies the server sets and sends them back, so a session opened
     * by one request is reused by later requests from this client.
     */
    static final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    /**
     * The physical ids are set once in the static block. The resulting tree is spec → chapter →
     * req1, with req2 directly under spec.
     */
    static String spec, chapter, req1, req2, parameter;
    /** Structure connection (physical id) that inserted each object. */
    static final Map<String, String> relOf = new HashMap<>();

    static {
        try {
            web.setContextPath("/");
            // The mapping must match the "/resources/trm/" prefix that request puts in front of
            // every path.
            web.addServlet(new ServletHolder(new ServletContainer(ResourceConfig.forApplicationClass(RequirementsModeler.class))), "/resources/trm/*");
            web.addEventListener(new ReqSessionListener());
            // The handler is set before start so the context, with its servlet and listener,
            // starts together with the server.
            server.setHandler(web);
            server.start();
            Context ctx = new Context(USER);
            // The specification is made by create, which has no parent, so it gets no relOf entry.
            // The three inserts below each record their connection.
            spec = create(ctx, "Requirement Specification", "Spec");
            chapter = insertNew(ctx, "Chapter", spec, "Chapter 1");
            req1 = insertNew(ctx, "Requirement", chapter, "Brakes");
            req2 = insertNew(ctx, "Requirement", spec, "Wheels");
            // a parameter (made by its own app, not by this project's insert) aggregated under req1
            parameter = created(new TRMAuthoring().createFunction(ctx, "PlmParameter", Json.createObjectBuilder()
                    .add("attributes", Json.createArrayBuilder().add(attribute("Parameter Dimension", "LengthParameter"))
                            .add(attribute("Parameter Unit", "mm")).add(attribute("Parameter Value", "12.5"))
                            .add(attribute("Parameter Min Status", "INCLUSIVE")).add(attribute("Parameter Max Value", "100"))
                            .add(attribute("Parameter Max Status", "EXCLUSIVE"))).build(), "en"));
            new DomainObject(req1).addRelatedObject(ctx, new RelationshipType("ParameterAggregation"), false, parameter);
            // The state is set directly with MQL: $1 is bound to the physical id and $2 to
            // "InWork".
            for (String pid : new String[] {req1, req2}) MqlUtil.mqlCommand(ctx, "modify bus $1 current $2", pid, "InWork");
            ReqCoverageLinkAuthoring.create(ctx, req1, req2); // a coverage link from req1 to req2
        } catch (Exception e) {
            // Any failure here leaves the class unusable. Every later access to TrmServer then
            // throws NoClassDefFoundError instead of running with partial data.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Body of a create: Title and HTML content (base64, as clients send it). */
    static JsonObjectBuilder body(String title) {
        // For example, the title "Brakes" becomes the UTF-8 bytes of "<p>Brakes text</p>", encoded
        // as base64.
        String html = Base64.getEncoder().encodeToString(("<p>" + title + " text</p>").getBytes(StandardCharsets.UTF_8));
        // This returns a builder rather than a built object so that insertNew can still add "pid"
        // before building.
        return Json.createObjectBuilder().add("attributes", Json.createArrayBuilder().add(attribute("Title", title))
                .add(attribute("Content Data", html)).add(attribute("Content Type", "html")));
    }

    static String create(Context ctx, String type, String title) throws Exception {
        return created(new TRMAuthoring().createFunction(ctx, type, body(title).build(), "en"));
    }

    static String created(Response r) {
        // The entity must be a String holding JSON with results.physicalid; any other entity type
        // fails the cast.
        return json((String) r.getEntity()).getJsonObject("results").getString("physicalid");
    }

    static JsonObjectBuilder attribute(String name, String value) {
        return Json.createObjectBuilder().add("name", name).add("value", value);
    }

    static String insertNew(Context ctx, String type, String parent, String title) throws Exception {
        return insertNew(ctx, type, parent, body(title));
    }

    static String insertNew(Context ctx, String type, String parent, JsonObjectBuilder body) throws Exception {
        Response r = new TRMAuthoring().insertNewFunction(ctx, type, body.add("pid", parent).build(), "en");
        // The first entry of results.Success is taken as the inserted object. Its
        // physicalid[connection] is the connection to the parent.
        JsonObject inserted = json((String) r.getEntity()).getJsonObject("results").getJsonArray("Success").getJsonObject(0);
        // The key is the child's physical id and the value is the connection's physical id.
        // Inserting the same id again overwrites the earlier entry.
        relOf.put(inserted.getString("physicalid"), inserted.getString("physicalid[connection]"));
        return inserted.getString("physicalid");
    }

    /** A request whose every header is "en": the endpoints read only Accept-Language behind the licence check. */
    static final HttpServletRequest EN = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> "en");

    /** TRMAuthoring started right behind the licence check: the sign-in gives ctx (shut down by the endpoint) and the parsed body. */
    static TRMAuthoring authoringAs(Context ctx) {
        return new TRMAuthoring() {
            @Override
            protected Map authenticateAndValidate(HttpServletRequest request, String payload) {
                // The payload must be the text of a JSON object; anything else makes the reader
                // throw before the endpoint runs.
                return Map.of("context", ctx, "body", json(payload));
            }
        };
    }

    static TRMAuthoring authoring() {
        // A new Context is made on each call, because the endpoint shuts down the one it is given.
        // Sharing one Context would hand a closed context to the second call.
        return authoringAs(new Context(USER));
    }

    /** The JSON answer of an endpoint, after checking its HTTP status. */
    static JsonObject answer(int status, Response r) {
        // The message supplier runs only on failure, so a wrong status shows the response body.
        assertEquals(status, r.getStatus(), () -> String.valueOf(r.getEntity()));
        // toString is used instead of a cast, so any entity whose text is a JSON object is
        // accepted.
        return json(r.getEntity().toString());
    }

    static JsonObject json(String text) {
        return Json.createReader(new StringReader(text)).readObject();
    }

    static HttpRequest.Builder request(String path) {
        // Every request carries Basic credentials for USER with the password "any", plus
        // Accept-Language "en".
        return HttpRequest.newBuilder(URI.create("http://localhost:" + ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort() + "/resources/trm/" + path))
                .header("Accept-Language", "en")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":any").getBytes(StandardCharsets.UTF_8)));
    }

    static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        // The call blocks until the whole response has arrived, then returns its body as a String.
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> get(String path) throws Exception {
        return send(request(path));
    }

    static HttpResponse<String> post(String path, String body) throws Exception {
        return send(request(path).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    /**
     * The class only holds static members and is never instantiated.
     */
    private TrmServer() {
    }
}
