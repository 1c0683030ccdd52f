/*
 * Reorders, reparents and detaches structure relationships through the operation interfaces, each
 * call in one transaction. tree builds a parent whose children are placed last one by one, and
 * rels reads the child relationship ids back in tree order for comparison. Tree order values in
 * results are checked against the midpoints and renumbered values the placements imply. Userfact
 * log entries are checked for a move across parents and for a detach under a change action.
 */
package com.lanvebex.requirements.reqOperations;

import static com.lanvebex.requirements.reqOperations.interfaces.IReqReparentOperation.Mode.COPY;
import static com.lanvebex.requirements.reqOperations.interfaces.IReqReparentOperation.Mode.MOVE;
import static com.lanvebex.requirements.reqOperations.interfaces.ReparentResult.RelLifecycle.COPY_REPARENT;
import static com.lanvebex.requirements.reqOperations.interfaces.ReparentResult.RelLifecycle.DELETE_REPARENT;
import static com.lanvebex.requirements.reqOperations.interfaces.TreeLocations.afterChild;
import static com.lanvebex.requirements.reqOperations.interfaces.TreeLocations.firstChild;
import static com.lanvebex.requirements.reqOperations.interfaces.TreeLocations.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.i3dx.changelog.Userfact;
import com.lanvebex.requirements.ReqChangeUtil;
import com.lanvebex.requirements.ReqParameterServices;
import com.lanvebex.requirements.reqOperations.interfaces.DetachResult;
import com.lanvebex.requirements.reqOperations.interfaces.IReqDetachOperation;
import com.lanvebex.requirements.reqOperations.interfaces.IReqReparentOperation;
import com.lanvebex.requirements.reqOperations.interfaces.ReparentResult;
import com.lanvebex.requirements.reqOperations.interfaces.TreeLocations.TreeLocation;
import com.lanvebex.requirements.reqOperations.modelers.create.ReqCreateParameters;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.ContextUtil;

import jakarta.json.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.junit.jupiter.api.Test;

/** Reorder, reparent and detach, called as TRMAuthoring's reorder and detach endpoints call them. */
class ReqReparentDetachTest {

    private final Context ctx = new Context("User Agent");

    private String create(String type) throws Exception {
        ContextUtil.startTransaction(ctx, true);
        DomainObject o = new ReqOperationFactory().getCreateModeler().createNewObject(ctx, new ReqCreateParameters(ctx, type, Json.createObjectBuilder().build()));
        ContextUtil.commitTransaction(ctx);
        return o.getPhysicalId(ctx);
    }

    /** A parent and its n children placed last one after the other: { parent pid, child rel pids... }. */
    private String[] tree(String parentType, int n) throws Exception {
        // ids[0] is the parent pid, and ids[i + 1] is the relationship pid of the i-th child.
        List<String> ids = new ArrayList<>(List.of(create(parentType)));
        for (int i = 0; i < n; i++) {
            DomainRelationship rel = ReorderHelpers.createStructuralReqConnection(ctx, ids.get(0), create("Requirement"));
            rel.open(ctx);
            ids.add(rel.getPhysicalId(ctx));
            // Each new relationship is placed last right after it is connected, so children keep
            // creation order.
            TreeOrderManager.create(ctx, ids.get(0)).withTargetLocation(lastChild()).process(List.of(ids.get(i + 1)));
        }
        return ids.toArray(new String[0]);
    }

    /** The child rels of the parent, in tree order. */
    private List<Object> rels(String parent) throws Exception {
        // Each row's physicalid[connection] gives the relationship id, in the expand's tree order.
        return ReqStructureExpander.create(ctx, new DomainObject(parent), ReqStructureExpander.ExpandKind.STRUCTURE).run().stream()
                .map(r -> ((Map<?, ?>) r).get("physicalid[connection]")).toList();
    }

    /** As TRMAuthoring.reorder: one transaction, aborted on failure. */
    private ReparentResult reparent(String parent, IReqReparentOperation.Mode mode, TreeLocation at, String... rels) throws Exception {
        ContextUtil.startTransaction(ctx, true);
        try {
            ReparentResult r = IReqReparentOperation.create(ctx, parent).withMode(mode).withDestination(at).process(List.of(rels));
            ContextUtil.commitTransaction(ctx);
            return r;
        } catch (Exception e) {
            // The abort before rethrowing keeps a failed operation from leaving its transaction
            // open on the shared context.
            ContextUtil.abortTransaction(ctx);
            throw e;
        }
    }

    private static String result(ReparentResult r, String rel) {
        return r.relIdToReparentResultEntry.get(rel).resultRelId;
    }

    @Test
    void reordersUnderTheSameParent() throws Exception {
        String[] s = tree("Requirement Specification", 4);
        ReparentResult r = reparent(s[0], MOVE, afterChild(s[1]), s[4]);
        String d = result(r, s[4]);
        // Even a move under the same parent deletes the input relationship and returns a new one,
        // so the moved rel is looked up by its result id d.
        assertEquals(DELETE_REPARENT, r.relIdToReparentResultEntry.get(s[4]).inputRelStatus);
        assertEquals(List.of(s[1], d, s[2], s[3]), rels(s[0]));
        // lastChild placement gives 10000, 20000, 30000 and 40000, as the later renumbered 30000
        // and 40000 confirm. s[4] after s[1] lands midway at 15000. Only the moved rel changes, so
        // detail is null.
        assertEquals(15000.0, r.relIdToTreeOrder.get(d));
        assertNull(r.detail);

        // Anchor among the moved rels, two siblings sharing the bound before it: all siblings are renumbered.
        TreeOrderHelpers.setTreeOrder(ctx, DomainRelationship.newInstance(ctx, d), 10000);
        r = reparent(s[0], MOVE, afterChild(s[2]), s[2], s[3]);
        assertInstanceOf(ReparentResult.AllSiblingsReset.class, r.detail);
        List<Object> order = rels(s[0]);
        // s[1] and d now both hold 10000, so their order after renumbering is not fixed and only
        // the pair is checked as a set. The moved rels take the third and fourth places, at 30000
        // and 40000.
        assertEquals(Set.of(s[1], d), Set.copyOf(order.subList(0, 2)));
        assertEquals(List.of(result(r, s[2]), result(r, s[3])), order.subList(2, 4));
        assertEquals(List.of(30000.0, 40000.0), List.of(r.relIdToTreeOrder.get(result(r, s[2])), r.relIdToTreeOrder.get(result(r, s[3]))));

        // Dense orders: shifting the next sibling past the bound would pass the sibling after it, so all are renumbered.
        String[] t = tree("Requirement Specification", 4);
        // t[1] to t[3] get orders 1e-10 apart and then 10000.7, while t[4] keeps 40000.
        double[] dense = { 10000.0000000001, 10000.0000000002, 10000.7 };
        for (int i = 0; i < 3; i++) {
            TreeOrderHelpers.setTreeOrder(ctx, DomainRelationship.newInstance(ctx, t[i + 1]), dense[i]);
        }
        // The gap after t[1] is too small to place t[4] in, so all siblings are renumbered. The
        // expected order shows t[4] right after t[1], ahead of t[2] and t[3].
        r = reparent(t[0], MOVE, afterChild(t[1]), t[4]);
        assertEquals(List.of(t[1], result(r, t[4]), t[2], t[3]), rels(t[0]));

        // Two rels between orders closer than the rounding step: they get distinct orders, the next sibling is shifted.
        String[] u = tree("Requirement Specification", 4);
        // u[2] now sits 2e-10 above u[1] at 10000, a gap too small to hold two distinct rounded
        // orders.
        TreeOrderHelpers.setTreeOrder(ctx, DomainRelationship.newInstance(ctx, u[2]), 10000.0000000002);
        r = reparent(u[0], MOVE, afterChild(u[1]), u[3], u[4]);
        assertEquals(List.of(u[1], result(r, u[3]), result(r, u[4]), u[2]), rels(u[0]));
        // The two moved rels keep their input order with strictly increasing orders, and u[2] is
        // pushed after them.
        assertTrue(r.relIdToTreeOrder.get(result(r, u[3])) < r.relIdToTreeOrder.get(result(r, u[4])));
    }

    @Test
    void refusesToConnectAChildOfNoRequirementType() throws Exception {
        String parameter = create("PlmParameter");
        for (String parent : List.of(create("Requirement Group"), create("Requirement Specification"))) {
            // Both a Requirement Group and a Requirement Specification parent refuse a
            // PlmParameter child with the same message.
            MatrixException e = assertThrows(MatrixException.class, () -> ReorderHelpers.createStructuralReqConnection(ctx, parent, parameter));
            assertEquals("FROM and TO must have a Req type", e.getMessage());
            // The refused connection leaves the parent with no child relationship.
            assertEquals(List.of(), rels(parent));
        }
    }

    @Test
    void movesAndCopiesUnderAnotherParent() throws Exception {
        String[] a = tree("Requirement Specification", 3), b = tree("Chapter", 2);
        // The change id is set only around the move and cleared in finally, so later calls on this
        // context are not tied to CA-5.
        ctx.setCustomData("Change Id", "CA-5");
        ReparentResult r;
        try {
            r = reparent(b[0], MOVE, afterChild(b[1]), a[2]);
        } finally {
            ctx.setCustomData("Change Id", null);
        }
        String m = result(r, a[2]);
        assertEquals(List.of(a[1], a[3]), rels(a[0]));
        // The moved rel m is placed after b[1] and before b[2], and a keeps its other two children
        // in order.
        assertEquals(List.of(b[1], m, b[2]), rels(b[0]));
        assertEquals(TreeOrderHelpers.getTreeOrder(ctx, m), r.relIdToTreeOrder.get(m));
        List<Userfact> log = Userfact.log();
        // A move to another parent is logged as two userfacts: first the Create of the new rel m,
        // then the Delete of the input a[2].
        assertEquals(List.of("Create", m, "Delete", a[2]), List.of(log.get(log.size() - 2).events.get(0).operation,
                log.get(log.size() - 2).events.get(0).id.pid, log.get(log.size() - 1).events.get(0).operation, log.get(log.size() - 1).events.get(0).id.pid));

        // COPY leaves the input rels under a. The copies go before b[1] in input order, each with
        // a COPY_REPARENT status.
        r = reparent(b[0], COPY, firstChild(), a[1], a[3]);
        assertEquals(COPY_REPARENT, r.relIdToReparentResultEntry.get(a[3]).inputRelStatus);
        assertEquals(List.of(a[1], a[3]), rels(a[0]));
        assertEquals(List.of(result(r, a[1]), result(r, a[3]), b[1], m, b[2]), rels(b[0]));

        r = reparent(b[0], MOVE, lastChild(), a[1]);
        assertEquals(List.of(a[3]), rels(a[0]));
        // b already had five children, so the rel moved last is the sixth. b[2], the last before
        // it at 20000, puts it at 30000.
        assertEquals(result(r, a[1]), rels(b[0]).get(5));
        assertEquals(30000.0, r.relIdToTreeOrder.get(result(r, a[1])));
    }

    @Test
    void placesTreeOrdersWhateverTheDefaultLocale() throws Exception {
        Locale locale = Locale.getDefault(Locale.Category.FORMAT);
        // The French format locale writes decimals with a comma, so the expected 15000.0 shows
        // tree order placement does not depend on the default format locale.
        Locale.setDefault(Locale.Category.FORMAT, Locale.FRANCE);
        try {
            String[] s = tree("Requirement Specification", 3);
            ReparentResult r = reparent(s[0], MOVE, afterChild(s[1]), s[3]);
            assertEquals(15000.0, r.relIdToTreeOrder.get(result(r, s[3])));
        } finally {
            // The previous format locale is restored in finally so other tests keep their own.
            Locale.setDefault(Locale.Category.FORMAT, locale);
        }
    }

    @Test
    void detachesStructuralChildrenUnderAChangeAction() throws Exception {
        String[] s = tree("Requirement Specification", 3);
        ctx.setCustomData("Change Id", "CA-6");
        DetachResult r;
        try {
            ContextUtil.startTransaction(ctx, true);
            ReqChangeUtil.SetChangeActionContext("CA-6", ctx);
            // Detaching the first and last of three structure rels deletes both, which the map
            // reports as DELETE_DETACH, and leaves s[2] as the only child.
            r = IReqDetachOperation.create(ctx).process(List.of(s[1], s[3]));
            ContextUtil.commitTransaction(ctx);
        } finally {
            ctx.setCustomData("Change Id", null);
        }
        assertEquals(Map.of(s[1], DetachResult.RelLifecycle.DELETE_DETACH, s[3], DetachResult.RelLifecycle.DELETE_DETACH), r.relIdToLifecycle);
        assertEquals(List.of(s[2]), rels(s[0]));
        List<Userfact> log = Userfact.log();
        Userfact last = log.get(log.size() - 1);
        assertEquals(List.of("MODIFY", "CA-6"), List.of(last.name, last.changeId));
        // Both deletes fall under one MODIFY userfact for CA-6. They are compared as a set because
        // their event order is not checked.
        assertEquals(Set.of("Delete " + s[1], "Delete " + s[3]), Set.copyOf(last.events.stream().map(e -> e.operation + " " + e.id.pid).toList()));

        // A relationship that no longer exists cannot be detached.
        assertThrows(Exception.class, () -> IReqDetachOperation.create(ctx).process(List.of(s[1])));

        // As TRMAuthoring.detach on a parameter aggregation: the parameter itself is deleted.
        String parameter = create("PlmParameter");
        // The ParameterAggregation relationship is opened before its physical id is read and
        // handed to deletePlmParameter, which must remove the parameter object, not just the link.
        DomainRelationship aggregation = DomainRelationship.connect(ctx, new DomainObject(s[0]), "ParameterAggregation", new DomainObject(parameter));
        aggregation.open(ctx);
        ReqParameterServices.deletePlmParameter(ctx, aggregation.getPhysicalId(ctx));
        assertFalse(new DomainObject(parameter).exists(ctx));
    }
}
