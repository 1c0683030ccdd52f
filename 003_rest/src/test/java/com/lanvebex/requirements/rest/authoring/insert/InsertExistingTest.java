package com.lanvebex.requirements.rest.authoring.insert;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvebex.i3dx.changelog.Userfact;
import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.requirements.reqOperations.ReqOperationFactory;
import com.lanvebex.requirements.reqOperations.ReqStructureExpander;
import com.lanvebex.requirements.reqOperations.modelers.insert.ReqInsertParameters;
import com.lanvebex.requirements.rest.authoring.TRMAuthoring;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.ContextUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

import org.junit.jupiter.api.Test;

/** POST /authoring/model/structure/insertexisting (and /link) behind the licence check: the body parsed, each item inserted, the answer built. */
class InsertExistingTest {

    private final Context ctx = new Context("User Agent");

    private String create(String type) throws Exception {
        String answer = (String) new TRMAuthoring().createFunction(ctx, type, Json.createObjectBuilder().build(), "en").getEntity();
        return Json.createReader(new StringReader(answer)).readObject().getJsonObject("results").getString("physicalid");
    }

    /** A dataArray item as a client sends it; sibling is "previousSibling" or "nextSibling". */
    private static JsonObjectBuilder item(String child, String parent, String sibling, String relId) {
        JsonObjectBuilder item = Json.createObjectBuilder().add("id", child).add("pid", parent);
        return sibling == null ? item : item.add(sibling, Json.createObjectBuilder().add("relId", relId));
    }

    /** As TRMAuthoring.insertExisting after authenticateAndValidate; returns "results". */
    private JsonObject insert(JsonObjectBuilder... items) throws Exception {
        JsonArrayBuilder data = Json.createArrayBuilder();
        for (JsonObjectBuilder i : items) data.add(i);
        String body = Json.createObjectBuilder().add("dataArray", data).add("csrf", Json.createObjectBuilder()).build().toString();
        JsonArray dataArray = Json.createReader(new StringReader(body)).readObject().getJsonArray("dataArray");
        List<ReqInsertParameters> params = new ArrayList<>();
        for (int i = 0; i < dataArray.size(); i++) params.add(InsertRequest.from(ctx, null, dataArray.getJsonObject(i)));
        StringList selects = new StringList(List.of("physicalid", "id", "name", "type", "revision", "attribute[Title]", "current.access[read]", "type.kindof"));
        JsonArrayBuilder success = Json.createArrayBuilder(), failure = Json.createArrayBuilder();
        for (ReqInsertParameters p : params) {
            DomainObject child = new DomainObject(p.getChild());
            JsonObjectBuilder info = InsertResponse.insertExistingObjInfo(ctx, selects, child.getInfo(ctx, selects), child, "en");
            InsertResponse.insertInterfaceInfo(ctx, child, info);
            try {
                ContextUtil.startTransaction(ctx, true);
                DomainRelationship rel = new ReqOperationFactory().getInsertModeler().insertExistingObject(ctx, p);
                success.add(new InsertResponse().getRelInfo(ctx, info, rel).build());
                ContextUtil.commitTransaction(ctx);
            } catch (Exception e) {
                failure.add(info.build());
                ContextUtil.abortTransaction(ctx);
            }
        }
        return InsertResponse.completeResponse(Json.createObjectBuilder().add("Success", success).add("Failure", failure)).build().getJsonObject("results");
    }

    @Test
    void insertsExistingObjectsInTreeOrder() throws Exception {
        String spec = create("Requirement Specification"), sub = create("Requirement");
        String[] reqs = new String[5];
        for (int i = 0; i < reqs.length; i++) reqs[i] = create("Requirement");

        // last into an empty spec; the relationship from the kinds; an object under itself fails
        JsonObject first = insert(item(reqs[0], spec, null, null), item(sub, reqs[0], null, null), item(spec, spec, null, null));
        JsonObject r0 = first.getJsonArray("Success").getJsonObject(0);
        assertEquals(List.of(reqs[0], "Requirement", "Specification Structure", spec, "10000.0"), List.of(r0.getString("physicalid"),
                r0.getJsonObject("type").getString("value"), r0.getString("type[connection]"), r0.getString("from.physicalid[connection]"), r0.getString("attribute[TreeOrder]")));
        assertEquals("Sub Requirement", first.getJsonArray("Success").getJsonObject(1).getString("type[connection]"));
        assertEquals(spec, first.getJsonArray("Failure").getJsonObject(0).getString("physicalid"));
        String rel0 = r0.getString("physicalid[connection]");

        insert(item(reqs[1], spec, null, null));
        String rel2 = insert(item(reqs[2], spec, "previousSibling", rel0)).getJsonArray("Success").getJsonObject(0).getString("physicalid[connection]");
        ctx.setCustomData("Change Id", "CA-2");
        JsonObject last;
        try {
            last = insert(item(reqs[3], spec, "nextSibling", rel0), item(reqs[4], spec, "nextSibling", rel2));
        } finally {
            ctx.setCustomData("Change Id", null);
        }
        List<Userfact> log = Userfact.log();
        LWCEvent created = log.get(log.size() - 1).events.get(0);
        assertEquals(List.of("Create", last.getJsonArray("Success").getJsonObject(1).getString("physicalid[connection]"), spec, reqs[4]),
                List.of(created.operation, created.id.pid, created.owner.pid, created.instanceOf.pid));

        List<Map<String, Object>> rows = ReqStructureExpander.create(ctx, new DomainObject(spec), ReqStructureExpander.ExpandKind.STRUCTURE)
                .withObjSelects(List.of("physicalid")).run();
        assertEquals(List.of(reqs[3], reqs[0], reqs[4], reqs[2], reqs[1]), rows.stream().map(r -> r.get("physicalid")).toList());
    }
}
