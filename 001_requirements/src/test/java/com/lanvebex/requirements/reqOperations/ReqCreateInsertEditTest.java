package com.lanvebex.requirements.reqOperations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.i3dx.changelog.Userfact;
import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.requirements.ReqChangeUtil;
import com.lanvebex.requirements.reqOperations.modelers.create.ReqCreateParameters;
import com.lanvebex.requirements.reqOperations.modelers.edit.ReqEditParameters;
import com.lanvebex.requirements.reqOperations.modelers.insert.ReqInsertParameters;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.ContextUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

/** Create, insert existing and edit, with the inputs built as the authoring endpoints build them. */
class ReqCreateInsertEditTest {

    private final Context ctx = new Context("User Agent");

    private static JsonObject json(String text) {
        return Json.createReader(new StringReader(text)).readObject();
    }

    /** As TRMAuthoring.createFunction. */
    private DomainObject create(String type, String body) throws Exception {
        ContextUtil.startTransaction(ctx, true);
        DomainObject o = new ReqOperationFactory().getCreateModeler().createNewObject(ctx, new ReqCreateParameters(ctx, type, json(body)));
        ContextUtil.commitTransaction(ctx);
        return o;
    }

    /** As TRMAuthoring's insertexisting: InsertRequest.from on one dataArray item, then insertExistingObject. */
    private String insert(String parent, String child, String prevRel, String nextRel) throws Exception {
        ReqInsertParameters p = prevRel.isEmpty() && nextRel.isEmpty() ? new ReqInsertParameters(ctx, parent, null)
                : new ReqInsertParameters(ctx, parent, null, prevRel, nextRel);
        p.setChild(child);
        ContextUtil.startTransaction(ctx, true);
        DomainRelationship rel = new ReqOperationFactory().getInsertModeler().insertExistingObject(ctx, p);
        ContextUtil.commitTransaction(ctx);
        rel.open(ctx);
        return rel.getPhysicalId(ctx);
    }

    @Test
    void insertsExistingObjectsInTreeOrder() throws Exception {
        String spec = create("Requirement Specification", "{}").getPhysicalId(ctx);
        String[] reqs = new String[4];
        for (int i = 0; i < 4; i++) {
            reqs[i] = create("Requirement", "{}").getPhysicalId(ctx);
        }
        String r0 = insert(spec, reqs[0], "", "");
        String r1 = insert(spec, reqs[1], "", "");
        insert(spec, reqs[2], r0, "");
        ctx.setCustomData("Change Id", "CA-2");
        String r3;
        try {
            r3 = insert(spec, reqs[3], "", r0);
        } finally {
            ctx.setCustomData("Change Id", null);
        }
        List<Userfact> log = Userfact.log();
        LWCEvent created = log.get(log.size() - 1).events.get(0);
        assertEquals(List.of("Create", r3, spec, reqs[3]), List.of(created.operation, created.id.pid, created.owner.pid, created.instanceOf.pid));
        List<Map<String, Object>> rows = ReqStructureExpander.create(ctx, new DomainObject(spec), ReqStructureExpander.ExpandKind.STRUCTURE)
                .withObjSelects(List.of("physicalid")).run();
        assertEquals(List.of(reqs[3], reqs[0], reqs[2], reqs[1]), rows.stream().map(r -> r.get("physicalid")).toList());
        assertEquals("Specification Structure", rows.get(0).get("relationship"));
        assertFalse(r1.isEmpty());
    }

    @Test
    void editsAttributesAndLogsUnderAChangeAction() throws Exception {
        DomainObject req = create("Requirement", "{}");
        String pid = req.getPhysicalId(ctx);
        ctx.setCustomData("Change Id", "CA-1");
        try {
            ContextUtil.startTransaction(ctx, true);
            ReqChangeUtil.SetChangeActionContext("CA-1", ctx);
            new ReqOperationFactory().getEditModeler().editObject(ctx, new ReqEditParameters(new DomainObject(pid),
                    json("{\"attributes\":[{\"name\":\"Difficulty\",\"value\":\"Low\"},{\"name\":\"Title\",\"value\":\"New title\"}]}").getJsonArray("attributes")));
            ContextUtil.commitTransaction(ctx);
        } finally {
            ctx.setCustomData("Change Id", null);
        }
        assertEquals("Low", req.getInfo(ctx, "attribute[Difficulty]"));
        assertEquals("New title", req.getInfo(ctx, "attribute[Title]"));
        List<Userfact> log = Userfact.log();
        Userfact last = log.get(log.size() - 1);
        assertEquals(List.of("MODIFY", "CA-1"), List.of(last.name, last.changeId));
        assertTrue(last.ended);
        assertEquals("Update", last.events.get(0).operation);
        assertEquals(pid, last.events.get(0).id.pid);
    }
}
