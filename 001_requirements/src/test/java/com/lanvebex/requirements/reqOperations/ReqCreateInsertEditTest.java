/*
 * Creates and edits requirements through the modelers from ReqOperationFactory, with inputs built
 * as the authoring endpoints build them. Each modeler call runs in a transaction that the test
 * commits. One test checks the name and Title a create sets when a name is given. The other edits
 * attributes under a change action and checks the userfact log entry it leaves.
 */
package com.lanvebex.requirements.reqOperations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.i3dx.changelog.Userfact;
import com.lanvebex.requirements.ReqChangeUtil;
import com.lanvebex.requirements.reqOperations.modelers.create.ReqCreateParameters;
import com.lanvebex.requirements.reqOperations.modelers.edit.ReqEditParameters;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.util.List;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

/** Create and edit, with the inputs built as the authoring endpoints build them. */
class ReqCreateInsertEditTest {

    private final Context ctx = new Context("User Agent");

    private static JsonObject json(String text) {
        return Json.createReader(new StringReader(text)).readObject();
    }

    /** As TRMAuthoring.createFunction. */
    private DomainObject create(String type, String body) throws Exception {
        // The create modeler is called inside an explicit transaction that is committed before the
        // object is read.
        ContextUtil.startTransaction(ctx, true);
        DomainObject o = new ReqOperationFactory().getCreateModeler().createNewObject(ctx, new ReqCreateParameters(ctx, type, json(body)));
        ContextUtil.commitTransaction(ctx);
        return o;
    }

    @Test
    void titlesAnObjectCreatedUnderAGivenNameWithTheWholeName() throws Exception {
        // A two-letter name and a longer one both end up in Title whole.
        for (String name : List.of("AB", "Brakes")) {
            ReqCreateParameters parameters = new ReqCreateParameters(ctx, "Requirement", json("{}"));
            parameters.setName(name);
            ContextUtil.startTransaction(ctx, true);
            DomainObject o = new ReqOperationFactory().getCreateModeler().createNewObject(ctx, parameters);
            ContextUtil.commitTransaction(ctx);
            assertEquals(name, o.getInfo(ctx, "name"));
            // Title is the type followed by the name, so AB gives RequirementAB.
            assertEquals("Requirement" + name, o.getInfo(ctx, "attribute[Title]"));
        }
    }

    @Test
    void editsAttributesAndLogsUnderAChangeAction() throws Exception {
        DomainObject req = create("Requirement", "{}");
        String pid = req.getPhysicalId(ctx);
        // The change id is set on the context and cleared in finally, so a failure cannot leave
        // later calls on this context under CA-1.
        ctx.setCustomData("Change Id", "CA-1");
        try {
            ContextUtil.startTransaction(ctx, true);
            ReqChangeUtil.SetChangeActionContext("CA-1", ctx);
            // Attributes are given as a JSON array of name/value objects. Both the Difficulty and
            // the Title update are applied in one edit.
            new ReqOperationFactory().getEditModeler().editObject(ctx, new ReqEditParameters(new DomainObject(pid),
                    json("{\"attributes\":[{\"name\":\"Difficulty\",\"value\":\"Low\"},{\"name\":\"Title\",\"value\":\"New title\"}]}").getJsonArray("attributes")));
            ContextUtil.commitTransaction(ctx);
        } finally {
            ctx.setCustomData("Change Id", null);
        }
        assertEquals("Low", req.getInfo(ctx, "attribute[Difficulty]"));
        assertEquals("New title", req.getInfo(ctx, "attribute[Title]"));
        // The last userfact must be the edit's: named MODIFY, tied to CA-1 and ended. Its first
        // event is an Update on the edited object's physical id.
        List<Userfact> log = Userfact.log();
        Userfact last = log.get(log.size() - 1);
        assertEquals(List.of("MODIFY", "CA-1"), List.of(last.name, last.changeId));
        assertTrue(last.ended);
        assertEquals("Update", last.events.get(0).operation);
        assertEquals(pid, last.events.get(0).id.pid);
    }
}
