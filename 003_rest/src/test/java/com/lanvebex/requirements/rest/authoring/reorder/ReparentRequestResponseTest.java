package com.lanvebex.requirements.rest.authoring.reorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.lanvebex.requirements.reqOperations.ReorderHelpers;
import com.lanvebex.requirements.reqOperations.ReqOperationFactory;
import com.lanvebex.requirements.reqOperations.TreeOrderHelpers;
import com.lanvebex.requirements.reqOperations.TreeOrderManager;
import com.lanvebex.requirements.reqOperations.interfaces.IReqReparentOperation;
import com.lanvebex.requirements.reqOperations.interfaces.TreeLocations;
import com.lanvebex.requirements.reqOperations.modelers.create.ReqCreateParameters;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.ContextUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.util.List;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

/** The reorder endpoint's work behind the licence check: the body parsed, the reparent run, the result or the failure answered. */
class ReparentRequestResponseTest {

    private final Context ctx = new Context("User Agent");

    private String create(String type) throws Exception {
        ContextUtil.startTransaction(ctx, true);
        String pid = new ReqOperationFactory().getCreateModeler().createNewObject(ctx, new ReqCreateParameters(ctx, type, Json.createObjectBuilder().build())).getPhysicalId(ctx);
        ContextUtil.commitTransaction(ctx);
        return pid;
    }

    /** A new requirement placed last under the parent; returns the rel. */
    private String child(String parent) throws Exception {
        DomainRelationship rel = ReorderHelpers.createStructuralReqConnection(ctx, parent, create("Requirement"));
        rel.open(ctx);
        TreeOrderManager.create(ctx, parent).withTargetLocation(TreeLocations.lastChild()).process(List.of(rel.getPhysicalId(ctx)));
        return rel.getPhysicalId(ctx);
    }

    /** As TRMAuthoring.reorder from the parsed body on. */
    private JsonObject reorder(String rel, String parent, String target, String mode) throws Exception {
        ReparentRequest request = ReparentRequest.fromJsonObject(Json.createReader(new StringReader(
                "{\"rels\":[\"" + rel + "\"],\"target\":{\"parent\":\"" + parent + "\"," + target + "},\"mode\":\"" + mode + "\",\"csrf\":{}}")).readObject());
        ReparentResponse response;
        try {
            ContextUtil.startTransaction(ctx, true);
            response = ReparentResponse.create(IReqReparentOperation.create(ctx, request.parentId).withMode(request.reparentMode)
                    .withDestination(request.target).process(request.inputRelIds), "en");
            ContextUtil.commitTransaction(ctx);
        } catch (Exception e) {
            ContextUtil.abortTransaction(ctx);
            response = ReparentResponse.create(e, "en");
        }
        return response.toJsonObject();
    }

    @Test
    void reportsMovedCopiedAndImpactedRels() throws Exception {
        String p = create("Requirement Specification"), q = create("Chapter");
        String a = child(p), b = child(p), x = child(q);
        child(p);
        TreeOrderHelpers.setTreeOrder(ctx, DomainRelationship.newInstance(ctx, a), 10000.0000000001);
        TreeOrderHelpers.setTreeOrder(ctx, DomainRelationship.newInstance(ctx, b), 10000.0000000002);

        JsonObject results = reorder(x, p, "\"kind\":\"afterChild\",\"rel\":\"" + a + "\"", "move").getJsonObject("results");
        JsonObject moved = results.getJsonObject(x);
        assertEquals("delete", moved.getString("status"));
        assertEquals(TreeOrderHelpers.getTreeOrder(ctx, moved.getString("result")), moved.getJsonNumber("order").doubleValue());
        assertEquals(TreeOrderHelpers.getTreeOrder(ctx, b), results.getJsonObject("internalImpacts").getJsonNumber(b).doubleValue());

        JsonObject copied = reorder(b, q, "\"kind\":\"firstChild\"", "copy").getJsonObject("results").getJsonObject(b);
        assertEquals("keep", copied.getString("status"));
        assertNotEquals(b, copied.getString("result"));
        assertEquals(10000.0, copied.getJsonNumber("order").doubleValue());
    }

    @Test
    void answersATargetThatIsNotTheAnchorsParent() throws Exception {
        String p = create("Requirement Specification"), q = create("Chapter");
        String a = child(p), x = child(q);
        assertEquals(Json.createObjectBuilder().add("status", "error").add("message", "AfterChild rel FROM is not the parent managed by this ReparentManager").build(),
                reorder(x, q, "\"kind\":\"afterChild\",\"rel\":\"" + a + "\"", "move"));
    }
}
