/*
 * Calls the authoring and social-app create handlers directly with a database Context for
 * TrmServer.USER instead of going over HTTP, then reads each new object back from the database to
 * check its name, revision, policy, description, title, content and structure link. Each test
 * builds its JSON payload, partly with TrmServer.body and TrmServer.attribute, and unwraps a 201
 * answer with created. The refused-insert case checks that a bad attribute value leaves the parent
 * with no child link.
 */
package com.lanvebex.requirements.rest;

import static com.lanvebex.requirements.rest.TrmServer.body;
import static com.lanvebex.requirements.rest.TrmServer.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.requirements.rest.authoring.TRMAuthoring;
import com.lanvebex.requirements.rest.authoring.TRMSwym;
import com.matrixone.apps.domain.DomainObject;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

import org.junit.jupiter.api.Test;

/** The licensed create jobs, started right behind the licence check (their workers). */
class CreateWorkersTest {

    /**
     * JUnit Jupiter makes a new test instance for each test method by default, so each test gets
     * its own context rather than one shared by all tests.
     */
    final Context ctx = new Context(TrmServer.USER);

    /**
     * The entity is the failure message, so a create that does not answer 201 shows its error
     * text. The cast assumes the handler always answers with a String entity.
     */
    static JsonObject created(Response r) {
        assertEquals(201, r.getStatus(), (String) r.getEntity());
        return json((String) r.getEntity());
    }

    @Test
    void createAnObject() throws Exception {
        // Pairs a type with the prefix its generated name must carry, so one loop checks both
        // specification and requirement creation.
        for (String[] t : new String[][] { { "Requirement Specification", "RSP" }, { "Requirement", "REQ" } }) {
            JsonObject o = created(new TRMAuthoring().createFunction(ctx, t[0], Json.createObjectBuilder().add("attributes",
                    Json.createArrayBuilder().add(TrmServer.attribute("description", "the text"))).build(), "en")).getJsonObject("results");
            // getInfo with a select list answers a map keyed by those same select strings, which
            // the next lines read back.
            Map<?, ?> info = new DomainObject(o.getString("physicalid")).getInfo(ctx,
                    new StringList(List.of("name", "revision", "policy", "description", "attribute[Title]")));
            String name = (String) info.get("name");
            assertTrue(name.matches(t[1] + "-\\d{8}"), name);
            assertEquals(List.of("A", "Requirement", "the text"), List.of(info.get("revision"), info.get("policy"), info.get("description")));
            // The title must end with the name's number part. For a name "REQ-12345678",
            // substring(4) drops "REQ-" and gives "12345678". Both prefixes are three letters plus
            // a dash.
            assertTrue(((String) info.get("attribute[Title]")).endsWith(name.substring(4)), (String) info.get("attribute[Title]"));
            assertEquals(t[0], o.getString("type.kindof"));
        }
        // The payload built by body("Engine") is expected to give the Title "Engine" and the
        // content "<p>Engine text</p>" checked below.
        JsonObject spec = created(new TRMAuthoring().createFunction(ctx, "Requirement Specification", body("Engine").build(), "en")).getJsonObject("results");
        assertEquals("Engine", spec.getString("attribute[Title]"));
        assertEquals("Requirement Specification", spec.getJsonObject("type").getString("value"));
        DomainObject engine = new DomainObject(spec.getString("id"));
        assertEquals("<p>Engine text</p>", engine.getInfo(ctx, "attribute[Content Data]"));
        // The Change Control interface is not applied to a newly created specification.
        assertEquals("FALSE", engine.getInfo(ctx, "interface[Change Control]"));
    }

    @Test
    void insertANewObject() throws Exception {
        String spec = TrmServer.create(ctx, "Requirement Specification", "Gearbox");
        // The new object is returned as the first row under results.Success. The row also
        // describes the connection made from the parent given as pid.
        JsonObject row = created(new TRMAuthoring().insertNewFunction(ctx, "Comment", body("Note").add("pid", spec).build(), "en"))
                .getJsonObject("results").getJsonArray("Success").getJsonObject(0);
        assertEquals("Specification Structure", row.getString("type[connection]"));
        assertEquals(spec, row.getString("from.physicalid[connection]"));
        assertEquals("Note", new DomainObject(row.getString("physicalid")).getInfo(ctx, "attribute[Title]"));
    }

    /** A value outside the attribute's range is refused by the database; the insert rolls back and answers the error. */
    @Test
    void outOfRangeValueIsRefusedAndRolledBack() throws Exception {
        String spec = TrmServer.create(ctx, "Requirement Specification", "Brakes");
        Response r = new TRMAuthoring().insertNewFunction(ctx, "Requirement",
                body("Urgent").add("pid", spec).add("attributes", Json.createArrayBuilder().add(TrmServer.attribute("Priority", "Urgent"))).build(), "en");
        assertEquals(500, r.getStatus());
        assertEquals("Value 'Urgent' is not in the range of attribute 'Priority'", json((String) r.getEntity()).getString("message"));
        // Reads the spec's Specification Structure children. The empty answer shows that the link
        // and object were undone along with the refused value.
        assertEquals("", new DomainObject(spec).getInfo(ctx, "from[Specification Structure].to.id"));
    }

    @Test
    void createFromTheSocialApp() throws Exception {
        // The owner is taken from the payload rather than from the signed-in user.
        JsonObject req = created(new TRMSwym().createFunction(ctx, "Requirement", body("Horn").add("owner", "Rest Admin").build(), "en")).getJsonObject("results");
        assertEquals("Horn", req.getString("attribute[Title]"));
        assertEquals("Rest Admin", new DomainObject(req.getString("physicalid")).getInfo(ctx, "owner"));
        assertEquals("Requirement", req.getString("type.kindof"));

        String html = Base64.getEncoder().encodeToString("<p>Loud</p>".getBytes(StandardCharsets.UTF_8));
        // This variant takes flat keys (type, title, owner, and content as Base64 HTML) and
        // answers under "result", not "results", with object_id and object_name.
        JsonObject custom = created(new TRMSwym().createFunctionWithCustomInputs(ctx, "Requirement",
                Json.createObjectBuilder().add("type", "Requirement").add("title", "Siren").add("owner", "Rest Admin").add("content", html).build(), "en")).getJsonObject("result");
        DomainObject siren = new DomainObject(custom.getString("object_id"));
        assertEquals(custom.getString("object_name"), siren.getInfo(ctx, "name"));
        assertEquals("Rest Admin", siren.getInfo(ctx, "owner"));
        assertTrue(siren.getInfo(ctx, "attribute[Content Data]").contains("Loud"));
    }
}
