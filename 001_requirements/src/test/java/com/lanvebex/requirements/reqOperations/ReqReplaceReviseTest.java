/*
 * Builds small specification trees with the create and insert helpers, then runs the replace
 * operation on one structure relationship in each of its two modes. The new-revision case sets a
 * change id on the shared context around the call. It checks the new revision's name, revision
 * letter, copied file, tree slot and result, and the last two change-log entries. The
 * latest-revision case checks both refusals: first before a newer revision exists, then for the
 * new-revision mode once one does. It then checks that the newer revision takes the old one's
 * slot.
 */
package com.lanvebex.requirements.reqOperations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvebex.i3dx.changelog.Userfact;
import com.lanvebex.requirements.ReqRevisionServices;
import com.lanvebex.requirements.reqOperations.interfaces.IReqReplaceOperation;
import com.lanvebex.requirements.reqOperations.interfaces.ReplaceResult;
import com.lanvebex.requirements.reqOperations.modelers.insert.ReqInsertParameters;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Store;

import org.junit.jupiter.api.Test;

/** Replace by new or latest revision: the replace operation's revision, tree place, files, log and refusals. */
class ReqReplaceReviseTest {

    /**
     * One context serves every helper and test in the class, and each object gets a UUID in its
     * name, so repeated runs never reuse a name.
     */
    private final Context ctx = new Context("User Agent");

    /**
     * Creates the object at revision A in the Requirement policy and returns its physical id, the
     * id form that the other helpers and the assertions compare.
     */
    private String create(String type) throws Exception {
        DomainObject o = DomainObject.newInstance(ctx);
        o.createObject(ctx, type, "R-" + UUID.randomUUID(), "A", "Requirement", "eService Production");
        return o.getPhysicalId(ctx);
    }

    /**
     * Inserts an existing child under the parent through the factory's insert modeler and returns
     * the new relationship's physical id, opening the relationship before reading it; consecutive
     * calls on one parent give children in call order, as the order check below relies on.
     */
    private String insert(String parent, String child) throws Exception {
        ReqInsertParameters p = new ReqInsertParameters(ctx, parent, null);
        p.setChild(child);
        DomainRelationship rel = new ReqOperationFactory().getInsertModeler().insertExistingObject(ctx, p);
        rel.open(ctx);
        return rel.getPhysicalId(ctx);
    }

    /**
     * Expands the parent's structure with a single object select and returns that select's value
     * per row, in the order the expander returns rows, which the assertions treat as tree order.
     */
    private List<Object> children(String parent, String select) throws Exception {
        List<Map<String, Object>> rows = ReqStructureExpander.create(ctx, new DomainObject(parent), ReqStructureExpander.ExpandKind.STRUCTURE)
                .withObjSelects(List.of(select)).run();
        return rows.stream().map(r -> r.get(select)).toList();
    }

    private String info(String id, String select) throws Exception {
        return new DomainObject(id).getInfo(ctx, select);
    }

    @Test
    void replacesAChildByANewRevisionInItsTreePlace() throws Exception {
        // Three children make b the middle one, so the order check later proves the new revision
        // took b's own slot and was not appended at the end.
        String spec = create("Requirement Specification"), a = create("Requirement"), b = create("Requirement"), c = create("Requirement");
        insert(spec, a);
        String relB = insert(spec, b);
        insert(spec, c);
        // A file on b lets the test see whether the new revision carries files over.
        Store.get().addFile(ctx, Store.get().obj(b), "doc", "b.docx");
        ctx.setCustomData("Change Id", "CA-9");
        ReplaceResult res;
        // The change id lives on the shared context, so it is cleared in finally even when process
        // throws, keeping it out of other tests.
        try {
            res = IReqReplaceOperation.create(ctx).withMode(IReqReplaceOperation.Mode.NEW_REVISION).process(relB);
        } finally {
            ctx.setCustomData("Change Id", null);
        }
        // The latest revision is looked up from b's physical id; it must differ from b, and the
        // same lookup from b's plain object id must give the same answer.
        String b2 = ReqRevisionServices.getLastVersionPid(ctx, b);
        assertNotEquals(b, b2);
        assertEquals(b2, ReqRevisionServices.getLastVersionPid(ctx, info(b, "id")));
        // Same name as b, next revision letter B, and the file b.docx found on format doc, so the
        // file was copied onto the new revision.
        assertEquals(List.of(info(b, "name"), "B", "TRUE"), List.of(info(b2, "name"), info(b2, "revision"), info(b2, "format[doc].file[b.docx]")));
        assertEquals(List.of(a, b2, c), children(spec, "physicalid"));
        // The old relationship is reported with DELETE_REPLACE, while the result relationship id
        // is taken from the result itself since it did not exist before.
        assertEquals(ReplaceResult.create(relB, ReplaceResult.RelLifecycle.DELETE_REPLACE, res.resultRelId), res);
        List<Userfact> log = Userfact.log();
        // The last log entry is the replace; its first event names the new relationship and its
        // second the old one, and the entry just before it is checked by name too.
        Userfact replace = log.get(log.size() - 1);
        assertEquals("REPLACEER", replace.name);
        assertEquals(List.of(res.resultRelId, relB), List.of(replace.events.get(0).id.pid, replace.events.get(1).id.pid));
        assertEquals("LogUnderAction", log.get(log.size() - 2).name);
    }

    @Test
    void replacesAChildByItsLatestRevision() throws Exception {
        String spec = create("Requirement Specification"), a = create("Requirement"), b = create("Requirement");
        String relA = insert(spec, a);
        insert(spec, b);
        // One operation object is built once and used for both latest-revision calls, so whether
        // it refuses or succeeds depends only on the database state at each call.
        IReqReplaceOperation latest = IReqReplaceOperation.create(ctx).withMode(IReqReplaceOperation.Mode.LATEST_REVISION);
        // With no newer revision of a yet, latest-revision mode refuses with AlreadyLastRev.
        assertEquals("AlreadyLastRev", assertThrows(Exception.class, () -> latest.process(relA)).getMessage());
        // Revises a without copying files; the new object's physical id is read so the tree can be
        // checked against it.
        BusinessObject a2 = ReqRevisionServices.addRevision(ctx, a, ReqRevisionServices.AddVersionsMask.WITHOUT_FILE_COPY,
                ReqRevisionServices.AddVersionsOperations.REVISION);
        String a2Pid = info(a2.getObjectId(), "physicalid");
        // Once a newer revision exists, new-revision mode on the old child refuses with
        // NewerVersionExists.
        assertEquals("NewerVersionExists", assertThrows(Exception.class,
                () -> IReqReplaceOperation.create(ctx).withMode(IReqReplaceOperation.Mode.NEW_REVISION).process(relA)).getMessage());
        // The same latest-revision operation now succeeds and puts a2 in a's first slot, still
        // ahead of b.
        ReplaceResult res = latest.process(relA);
        assertEquals(List.of(a2Pid, b), children(spec, "physicalid"));
        assertEquals(ReplaceResult.RelLifecycle.DELETE_REPLACE, res.inputRelStatus);
    }
}
