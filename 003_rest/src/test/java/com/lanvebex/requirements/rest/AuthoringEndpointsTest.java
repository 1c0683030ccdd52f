/*
 * Drives the authoring REST endpoints in process through TrmServer's helpers. Request bodies are
 * built as JSON, and answers are read after their status code is checked. Each test makes its own
 * objects, calls one or more endpoints, and checks the answer against the database. The checks
 * cover structure order after inserts, tree orders after reorder, detach and link results, link
 * status changes, and where revisions land after replace and top-down revise. A change id reaches
 * the server only through a separate context passed to authoringAs, and the change log is read
 * after such a call. Error answers are compared as whole status-and-message objects.
 */
package com.lanvebex.requirements.rest;

import static com.lanvebex.requirements.rest.TrmServer.EN;
import static com.lanvebex.requirements.rest.TrmServer.USER;
import static com.lanvebex.requirements.rest.TrmServer.answer;
import static com.lanvebex.requirements.rest.TrmServer.authoring;
import static com.lanvebex.requirements.rest.TrmServer.authoringAs;
import static com.lanvebex.requirements.rest.TrmServer.body;
import static com.lanvebex.requirements.rest.TrmServer.create;
import static com.lanvebex.requirements.rest.TrmServer.insertNew;
import static com.lanvebex.requirements.rest.TrmServer.relOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.lanvebex.i3dx.changelog.Userfact;
import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.requirements.ReqCoverageLinkHelpers;
import com.lanvebex.requirements.ReqRevisionServices;
import com.lanvebex.requirements.reqOperations.ReqCoverageLinkAuthoring;
import com.lanvebex.requirements.reqOperations.ReqStructureExpander;
import com.lanvebex.requirements.reqOperations.TreeOrderHelpers;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.MqlUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

/** TRMAuthoring's endpoints run from the line behind the licence check (TrmServer.authoringAs): structure, coverage links, revisions, error answers. */
class AuthoringEndpointsTest {

    /**
     * The status text expected in a 400 answer; in the malformed cases its message is empty.
     */
    static final String INVALID = "The client sent an invalid request, such as lacking required request body or parameter";
    final Context ctx = new Context(USER);

    /** A dataArray item as a client sends it; sibling is "previousSibling" or "nextSibling" (or null). */
    static JsonObjectBuilder item(String child, String parent, String sibling, String relId) {
        // Without a sibling the item carries only id and pid; with one, the sibling member is an
        // object holding the rel id of the relationship to place against.
        JsonObjectBuilder item = Json.createObjectBuilder().add("id", child).add("pid", parent);
        return sibling == null ? item : item.add(sibling, Json.createObjectBuilder().add("relId", relId));
    }

    /**
     * Wraps the items into the dataArray body that the insert, link and end-link endpoints take.
     */
    static String dataArray(JsonObjectBuilder... items) {
        JsonArrayBuilder data = Json.createArrayBuilder();
        for (JsonObjectBuilder i : items) data.add(i);
        return Json.createObjectBuilder().add("dataArray", data).build().toString();
    }

    /**
     * Requires status 200 and returns the results member of the answer.
     */
    static JsonObject results(Response r) {
        return answer(200, r).getJsonObject("results");
    }

    /**
     * Builds an expected error body for whole-object comparison with an answer.
     */
    static JsonObject message(String status, String message) {
        return Json.createObjectBuilder().add("status", status).add("message", message).build();
    }

    /** The structure children of a parent, in tree order. */
    List<Object> children(String parent) throws Exception {
        List<Map<String, Object>> rows = ReqStructureExpander.create(ctx, new DomainObject(parent), ReqStructureExpander.ExpandKind.STRUCTURE)
                .withObjSelects(List.of("physicalid")).run();
        return rows.stream().map(row -> row.get("physicalid")).toList();
    }

    /**
     * Creates a requirement and sets its current state with MQL, so the coverage-link tests can
     * put link ends in a given state directly.
     */
    String requirement(String state) throws Exception {
        String pid = create(ctx, "Requirement", "Req");
        MqlUtil.mqlCommand(ctx, "modify bus $1 current $2", pid, state);
        return pid;
    }

    @Test
    void insertsExistingObjectsInTreeOrder() throws Exception {
        String spec = create(ctx, "Requirement Specification", "Insert"), sub = create(ctx, "Requirement", "Sub");
        String[] reqs = new String[5];
        for (int i = 0; i < reqs.length; i++) reqs[i] = create(ctx, "Requirement", "R" + i);

        // last into an empty spec; the relationship from the kinds; an object under itself fails
        JsonObject first = results(authoring().insertExisting(EN, null, dataArray(item(reqs[0], spec, null, null), item(sub, reqs[0], null, null),
                item(spec, spec, null, null))));
        // Successes come back in request order, so index 0 is R0 under the spec and index 1 is Sub
        // under R0, while the spec placed under itself is the only failure.
        JsonObject r0 = first.getJsonArray("Success").getJsonObject(0);
        assertEquals(List.of(reqs[0], "Requirement", "Specification Structure", spec, "10000.0"), List.of(r0.getString("physicalid"),
                r0.getJsonObject("type").getString("value"), r0.getString("type[connection]"), r0.getString("from.physicalid[connection]"), r0.getString("attribute[TreeOrder]")));
        assertEquals("Sub Requirement", first.getJsonArray("Success").getJsonObject(1).getString("type[connection]"));
        assertEquals(spec, first.getJsonArray("Failure").getJsonObject(0).getString("physicalid"));
        // rel0 anchors the sibling placements that follow.
        String rel0 = r0.getString("physicalid[connection]");

        // linkObjects with no sibling adds R1, which the final order shows landing last.
        results(authoring().linkObjects(EN, null, dataArray(item(reqs[1], spec, null, null))));
        // previousSibling rel0 puts R2 right after R0, giving R0, R2, R1; nextSibling then means
        // before the named rel, so R3 goes before R0 and R4 before R2, ending as R3, R0, R4, R2,
        // R1.
        String rel2 = results(authoring().insertExisting(EN, null, dataArray(item(reqs[2], spec, "previousSibling", rel0))))
                .getJsonArray("Success").getJsonObject(0).getString("physicalid[connection]");
        // A separate context carries the change id so the shared ctx never has one.
        Context underChange = new Context(USER);
        underChange.setCustomData("Change Id", "CA-2");
        JsonObject last = results(authoringAs(underChange).insertExisting(EN, null, dataArray(item(reqs[3], spec, "nextSibling", rel0),
                item(reqs[4], spec, "nextSibling", rel2))));
        List<Userfact> log = Userfact.log();
        // The last log entry's first event is the Create of R4's new connection, owned by the spec
        // and instancing R4, the second success of this call.
        LWCEvent created = log.get(log.size() - 1).events.get(0);
        assertEquals(List.of("Create", last.getJsonArray("Success").getJsonObject(1).getString("physicalid[connection]"), spec, reqs[4]),
                List.of(created.operation, created.id.pid, created.owner.pid, created.instanceOf.pid));
        assertEquals(List.of(reqs[3], reqs[0], reqs[4], reqs[2], reqs[1]), children(spec));
    }

    /** Requests without a needed member fail with exceptions that carry no message, and still get the answer the endpoint builds. */
    @Test
    void malformedRequestsGetTheirErrorAnswer() throws Exception {
        // Each request lacks something. An item without pid gives 400 with the invalid text.
        // insertNew without a parent and edit with an empty body give 500 with error. A Title edit
        // sent to the link status endpoint for the id any gives 400.
        JsonObject invalid = message(INVALID, ""), error = message("error", "");
        assertEquals(invalid, answer(400, authoring().insertExisting(EN, null, dataArray(Json.createObjectBuilder().add("id", TrmServer.req2)))));
        assertEquals(error, answer(500, authoring().insertNew(EN, null, "Requirement", body("No parent").build().toString())));
        assertEquals(error, answer(500, authoring().edit(EN, null, TrmServer.req2, "{}")));
        assertEquals(invalid, answer(400, authoring().editLinkStatus(EN, null, "any", "{\"attribute\":{\"name\":\"Title\",\"value\":\"Valid\"}}")));
    }

    private JsonObject reorder(String rel, String parent, String target, String mode) throws Exception {
        // Builds the reorder body by string concatenation: one rel, a target parent plus the
        // caller's extra target members, and a mode; the answer must be 200 even when it reports
        // an error.
        return answer(200, authoring().reorder(EN, null, "{\"rels\":[\"" + rel + "\"],\"target\":{\"parent\":\"" + parent + "\"," + target + "},\"mode\":\"" + mode + "\"}"));
    }

    /** A new requirement placed last under the parent; returns its structure rel. */
    private String child(String parent) throws Exception {
        // insertNew puts the child last under the parent, and relOf then yields that child's
        // structure rel.
        return relOf.get(insertNew(ctx, "Requirement", parent, "Child"));
    }

    @Test
    void reorderReportsMovedCopiedAndImpactedRels() throws Exception {
        // P gets a, b and a fourth child, and Q gets x.
        String p = create(ctx, "Requirement Specification", "P"), q = create(ctx, "Chapter", "Q");
        String a = child(p), b = child(p), x = child(q);
        child(p);
        // a and b are set only 1e-10 apart, and after x is moved between them the answer must
        // report b under internalImpacts with b's stored order.
        TreeOrderHelpers.setTreeOrder(ctx, DomainRelationship.newInstance(ctx, a), 10000.0000000001);
        TreeOrderHelpers.setTreeOrder(ctx, DomainRelationship.newInstance(ctx, b), 10000.0000000002);

        // Moving x after a under P reports x's old rel with status delete, names the new rel as
        // result, and gives that new rel's stored tree order.
        JsonObject results = reorder(x, p, "\"kind\":\"afterChild\",\"rel\":\"" + a + "\"", "move").getJsonObject("results");
        JsonObject moved = results.getJsonObject(x);
        assertEquals("delete", moved.getString("status"));
        assertEquals(TreeOrderHelpers.getTreeOrder(ctx, moved.getString("result")), moved.getJsonNumber("order").doubleValue());
        assertEquals(TreeOrderHelpers.getTreeOrder(ctx, b), results.getJsonObject("internalImpacts").getJsonNumber(b).doubleValue());

        // Q is empty again once x moved out, so the copy as first child gets 10000.0, the order
        // the first insert into an empty spec got; status keep and a different result show b's own
        // rel stays.
        JsonObject copied = reorder(b, q, "\"kind\":\"firstChild\"", "copy").getJsonObject("results").getJsonObject(b);
        assertEquals("keep", copied.getString("status"));
        assertNotEquals(b, copied.getString("result"));
        assertEquals(10000.0, copied.getJsonNumber("order").doubleValue());

        // a target that is not the anchor's parent
        String y = child(q);
        // a sits under P, not Q, so targeting Q after a fails, and the failure arrives as a 200
        // answer with an error status.
        assertEquals(message("error", "AfterChild rel FROM is not the parent managed by this ReparentManager"),
                reorder(y, q, "\"kind\":\"afterChild\",\"rel\":\"" + a + "\"", "move"));
    }

    @Test
    void detachDeletesAStructureLinkAndReportsARefusedCoverageLink() throws Exception {
        String spec = create(ctx, "Requirement Specification", "Detach"), structure = relOf.get(insertNew(ctx, "Requirement", spec, "Detached"));
        // The coverage link is made while both ends are InWork, then b is set to Private so only
        // the detach of that link is refused.
        String a = requirement("InWork"), b = requirement("InWork"), coverage = ReqCoverageLinkAuthoring.create(ctx, a, b);
        MqlUtil.mqlCommand(ctx, "modify bus $1 current $2", b, "Private");
        JsonObject detached = answer(200, authoring().detach(EN, null, Json.createObjectBuilder()
                .add("relationship_physical_ids", Json.createArrayBuilder().add(structure).add(coverage)).build().toString()));
        // The answer is a success even with one link failed; failures are listed by id with their
        // message, and PhysicalDelete is true.
        assertEquals(Json.createObjectBuilder().add("status", "success").add("reports", "").add("results", Json.createObjectBuilder()
                .add("Success", Json.createArrayBuilder().add(structure)).add("Fail", Json.createArrayBuilder().add(coverage))
                .add("FailMessages", Json.createObjectBuilder().add(coverage, "The coverage link cannot be deleted.\nAn end is Private or Obsolete.")))
                .add("PhysicalDelete", true).build(), detached);
        // The spec has no children left, so the structure link was removed.
        assertEquals(List.of(), children(spec));
    }

    @Test
    void endLinkConnectAnswersTheMadeAndTheRefusedLinks() throws Exception {
        String a = requirement("InWork"), b = requirement("InWork");
        // An item's id is the link's target and its pid the source; the second item asks for b to
        // a, which with a to b already made would close a cycle, so only it fails.
        JsonObject results = results(authoring().endLinkConnect(EN, null, dataArray(item(b, a, null, null).add("relationship", "Derived Requirement"),
                item(a, b, null, null).add("relationship", "Derived Requirement"))));
        JsonObject made = results.getJsonArray("Success").getJsonObject(0);
        assertEquals(List.of(b, "Derived Requirement"), List.of(made.getString("physicalid"), made.getString("type[connection]")));
        assertEquals(Set.of(b), ReqCoverageLinkHelpers.getDownstreamRequirements(ctx, a));
        assertEquals(Json.createArrayBuilder().add(Json.createObjectBuilder().add("message", "The coverage link cannot be created.\nThe coverage link would close a cycle.")
                .add("from.physicalid", b).add("to.physicalid", a)).build(), results.getJsonArray("Failure"));
    }

    @Test
    void linkStatusIsSetOrTheRefusalAnswered() throws Exception {
        String a = requirement("InWork"), b = requirement("InWork"), link = ReqCoverageLinkAuthoring.create(ctx, a, b);
        // With both ends InWork, setting Link Status answers an empty results object and the
        // status reads back as Suspect.
        assertEquals(JsonObject.EMPTY_JSON_OBJECT, results(authoring().editLinkStatus(EN, null, link, "{\"attribute\":{\"name\":\"Link Status\",\"value\":\"Suspect\"}}")));
        assertEquals(ReqCoverageLinkHelpers.ReqCoverageLinkStatus.Suspect, ReqCoverageLinkHelpers.getCoverageLinkStatus(ctx, link));
        // After b goes Private, the next change is refused with 500 and the error message.
        MqlUtil.mqlCommand(ctx, "modify bus $1 current $2", b, "Private");
        assertEquals(message("error", "The coverage link cannot be modified.\nAn end is Private or Obsolete."),
                answer(500, authoring().editLinkStatus(EN, null, link, "{\"attribute\":{\"name\":\"Link Status\",\"value\":\"Invalid\"}}")));
    }

    /** objects_to_revise: each child of the parent, by its structure rel, to a new revision. */
    static JsonObjectBuilder revise(String parent, String... children) {
        JsonArrayBuilder objects = Json.createArrayBuilder();
        // Each entry pairs parent, child and the child's structure rel from relOf; topDownRevise
        // reuses this body with a root added.
        for (String child : children) objects.add(Json.createObjectBuilder().add("parent_id", parent).add("object_id", child).add("rel_id", relOf.get(child)));
        return Json.createObjectBuilder().add("objects_to_revise", objects).add("revise_mode", "replaceByNewRevision");
    }

    @Test
    void replaceByNewRevisionAnswersTheNewRevisionInItsPlace() throws Exception {
        String spec = create(ctx, "Requirement Specification", "Replace"), child = insertNew(ctx, "Requirement", spec, "Replaced");
        Context underChange = new Context(USER);
        underChange.setCustomData("Change Id", "CA-7");
        // The change id set on the separate context comes back as ChangeActionID in the answer.
        JsonObject replaced = answer(200, authoringAs(underChange).replaceByNewRevision(EN, null, revise(spec, child).build().toString()))
                .getJsonArray("results").getJsonObject(0);
        assertEquals(List.of(child, relOf.get(child), spec, "CA-7"), List.of(replaced.getString("old_object_id"), replaced.getString("old_rel_id"),
                replaced.getString("parent_id"), replaced.getString("ChangeActionID")));
        JsonObject object = replaced.getJsonObject("object");
        // Revision B hangs from the same spec and is its only child, so the old child was replaced
        // rather than joined by a sibling.
        String child2 = ReqRevisionServices.getLastVersionPid(ctx, child);
        assertEquals(List.of(child2, "B", spec), List.of(object.getString("physicalid"), object.getString("revision"), object.getString("from.physicalid[connection]")));
        assertEquals(List.of(child2), children(spec));
    }

    @Test
    void topDownReviseHangsTheRevisedChildrenUnderTheRevisedRoot() throws Exception {
        String spec = create(ctx, "Requirement Specification", "Top"), a = insertNew(ctx, "Requirement", spec, "A"), b = insertNew(ctx, "Chapter", spec, "B");
        JsonObject revised = answer(200, authoring().topDownRevise(EN, null,
                revise(spec, a, b).add("root_to_revise", Json.createObjectBuilder().add("object_id", spec)).build().toString()));
        // rootObject.root_object carries the spec's new revision, which must be the spec's latest.
        String spec2 = revised.getJsonObject("rootObject").getJsonObject("root_object").getString("physicalid");
        assertEquals(ReqRevisionServices.getLastVersionPid(ctx, spec), spec2);
        JsonArray results = revised.getJsonArray("results");
        List<Object> revisions = List.of(ReqRevisionServices.getLastVersionPid(ctx, a), ReqRevisionServices.getLastVersionPid(ctx, b));
        // Results follow the order of objects_to_revise, a then b; each is revised to B and hung
        // under spec2, and parent_id names spec2, not the spec named in the request.
        for (int i = 0; i < 2; i++) {
            JsonObject object = results.getJsonObject(i).getJsonObject("object");
            assertEquals(List.of(spec2, revisions.get(i), "B", spec2), List.of(results.getJsonObject(i).getString("parent_id"), object.getString("physicalid"),
                    object.getString("revision"), object.getString("from.physicalid[connection]")));
        }
        assertEquals(revisions, children(spec2));
        // The original spec still holds the original a and b, so revising the root leaves the old
        // tree as it was.
        assertEquals(List.of(a, b), children(spec));
    }
}
