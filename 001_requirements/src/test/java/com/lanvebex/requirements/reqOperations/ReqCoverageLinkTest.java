/*
 * Exercises coverage links between requirements: create, delete and status change go through the
 * insert modeler and the authoring calls, each guarded by trigger checks. An author and a reader
 * context play the two users. Requirements are created by the author and forced into lifecycle
 * states through MQL before each check. The refused helper checks the error code and, when given,
 * the localized message built from the exception. The later tests cover the legacy check mode
 * switched by a setting, the status summary for several objects and directions, and the downstream
 * completion procedure loaded by class name.
 */
package com.lanvebex.requirements.reqOperations;

import static com.lanvebex.requirements.ReqCoverageLinkHelpers.ReqCoverageLinkStatus.Invalid;
import static com.lanvebex.requirements.ReqCoverageLinkHelpers.ReqCoverageLinkStatus.Suspect;
import static com.lanvebex.requirements.reqOperations.LinkStatusHelpers.LinkStatus.INVALID;
import static com.lanvebex.requirements.reqOperations.LinkStatusHelpers.LinkStatus.NONE;
import static com.lanvebex.requirements.reqOperations.LinkStatusHelpers.LinkStatus.SUSPECT;
import static com.lanvebex.requirements.reqOperations.LinkStatusHelpers.LinkStatus.VALID;
import static com.lanvebex.requirements.reqOperations.interfaces.ReqCoverageLinkException.ErrorCode.AT_LEAST_PRIVATE_OR_OBSOLETE;
import static com.lanvebex.requirements.reqOperations.interfaces.ReqCoverageLinkException.ErrorCode.BOTH_RELEASE_OR_OBSOLETE;
import static com.lanvebex.requirements.reqOperations.interfaces.ReqCoverageLinkException.ErrorCode.CREATE_CYCLIC_LINK;
import static com.lanvebex.requirements.reqOperations.interfaces.ReqCoverageLinkException.ErrorCode.CREATE_LINK_EXISTS;
import static com.lanvebex.requirements.reqOperations.interfaces.ReqCoverageLinkException.ErrorCode.FINAL_LINK;
import static com.lanvebex.requirements.reqOperations.interfaces.ReqCoverageLinkException.ErrorCode.INTERNAL_ERROR;
import static com.lanvebex.requirements.reqOperations.interfaces.ReqCoverageLinkException.ErrorCode.SECURITYCONTEXT_MISMATCH;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.i3dx.completion.procedure.CompletionJava;
import com.lanvebex.requirements.ReqCoverageLinkHelpers;
import com.lanvebex.requirements.ReqCoverageLinkNls;
import com.lanvebex.requirements.ReqCoverageLinkSettings;
import com.lanvebex.requirements.reqOperations.interfaces.IReqLinkStatusOperation;
import com.lanvebex.requirements.reqOperations.interfaces.IReqLinkStatusOperation.Direction;
import com.lanvebex.requirements.reqOperations.interfaces.LinkStatusResult;
import com.lanvebex.requirements.reqOperations.interfaces.ReqCoverageLinkException;
import com.lanvebex.requirements.reqOperations.modelers.insert.ReqInsertParameters;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

/** Coverage (Derived Requirement) links: create, delete, status, each through the trigger checks; status query; completion. */
class ReqCoverageLinkTest {

    /**
     * The author creates every object. The reader is refused links between the author's objects on
     * collaborative-space grounds unless the legacy logic is on.
     */
    static final Context author = new Context("Coverage Author"), reader = new Context("Coverage Reader");

    /** A requirement of the author's collaborative space, in the given state. */
    static String req(String state) throws Exception {
        DomainObject o = DomainObject.newInstance(author);
        o.createObject(author, "Requirement", "CL-" + UUID.randomUUID(), "A", "Requirement", "eService Production");
        // The state is forced directly with MQL rather than through promotion, so a test can put
        // an end into Private, Release or back to InWork at will.
        MqlUtil.mqlCommand(author, "modify bus $1 current $2", o.getObjectId(), state);
        return o.getPhysicalId(author);
    }

    static void state(String state, String... pids) throws Exception {
        for (String pid : pids) MqlUtil.mqlCommand(author, "modify bus $1 current $2", pid, state);
    }

    /** As endlinkconnect: a dataArray item {pid, id, relationship} made into insert parameters, then insertExistingObject. */
    static String link(Context ctx, String from, String to) throws Exception {
        // Built as an endpoint would from one dataArray item: the from pid is the parent, the to
        // pid the child, and the relationship type is set explicitly.
        ReqInsertParameters p = new ReqInsertParameters(ctx, from, null);
        p.setChild(to);
        p.setRelationshiptype("Derived Requirement");
        ContextUtil.startTransaction(ctx, true);
        try {
            DomainRelationship rel = new ReqOperationFactory().getInsertModeler().insertExistingObject(ctx, p);
            ContextUtil.commitTransaction(ctx);
            // The relationship is opened before its physical id is read, and the pid is what later
            // status and delete calls take.
            rel.open(ctx);
            return rel.getPhysicalId(ctx);
        } catch (Exception e) {
            // The transaction is aborted before the exception is rethrown, so a refused link
            // leaves neither an open transaction nor a partial connection behind.
            ContextUtil.abortTransaction(ctx);
            throw e;
        }
    }

    /**
     * A null text skips the message check. The exception is returned so a caller can still inspect
     * its cause.
     */
    static ReqCoverageLinkException refused(Context ctx, ReqCoverageLinkException.ErrorCode code, String text, Executable call) throws Exception {
        ReqCoverageLinkException e = assertThrows(ReqCoverageLinkException.class, call::run);
        assertEquals(code, e.getErrorCode());
        if (text != null) assertEquals(text, ReqCoverageLinkNls.buildCoverageLinkErrorNls(ctx, e));
        return e;
    }

    /**
     * assertThrows cannot take lambdas that throw checked exceptions, so calls are wrapped in this
     * interface and passed on as call::run.
     */
    interface Executable { void run() throws Exception; }

    @Test
    void createIsGrantedForAuthorsAndRefusedByTheChecks() throws Exception {
        String a = req("InWork"), b = req("InWork"), c = req("Private");
        link(author, a, b);
        assertEquals(Set.of(b), ReqCoverageLinkHelpers.getDownstreamRequirements(author, a));

        // Each refusal reports a distinct code: a second a>b link already exists, and b>a would
        // close a cycle.
        refused(author, CREATE_LINK_EXISTS, null, () -> link(author, a, b));
        refused(author, CREATE_CYCLIC_LINK, "The coverage link cannot be created.\nThe coverage link would close a cycle.", () -> link(author, b, a));
        String d = req("InWork");
        refused(reader, SECURITYCONTEXT_MISMATCH, "The coverage link cannot be created.\nYour roles in the collaborative spaces of the two objects do not allow it.",
                () -> link(reader, a, d));
        // c is Private, so the link is refused even though a is InWork.
        refused(author, AT_LEAST_PRIVATE_OR_OBSOLETE, "The coverage link cannot be created.\nAn end is Private or Obsolete.", () -> link(author, a, c));
        // After all four refusals a still covers only b, so no refused attempt left a connection.
        assertEquals(Set.of(b), ReqCoverageLinkHelpers.getDownstreamRequirements(author, a));
    }

    @Test
    void deleteAndStatusGoThroughTheTriggerChecks() throws Exception {
        String a = req("InWork"), b = req("InWork");
        String rel = link(author, a, b);
        state("Release", a, b);
        // Both ends Released and the link still Valid makes it final: delete and status change
        // both fail with FINAL_LINK.
        refused(author, FINAL_LINK, "The coverage link cannot be deleted.\nThe link is Valid and its two ends can no longer change.",
                () -> ReqCoverageLinkAuthoring.delete(author, rel));
        refused(author, FINAL_LINK, null, () -> ReqCoverageLinkAuthoring.setLinkStatus(author, rel, Suspect));

        state("InWork", b);
        // With b back in InWork the link is no longer final and can be marked Suspect.
        ReqCoverageLinkAuthoring.setLinkStatus(author, rel, Suspect);
        assertEquals(Suspect, ReqCoverageLinkHelpers.getCoverageLinkStatus(author, rel));
        state("Release", b);
        // The link is now Suspect rather than Valid, so the refusal for two Released ends comes as
        // BOTH_RELEASE_OR_OBSOLETE, not FINAL_LINK.
        refused(author, BOTH_RELEASE_OR_OBSOLETE, "The coverage link cannot be modified.\nBoth ends are Released or Obsolete.",
                () -> ReqCoverageLinkAuthoring.setLinkStatus(author, rel, Invalid));
        state("InWork", a);
        // Once a is back in InWork the delete passes, and a has no downstream requirement left.
        ReqCoverageLinkAuthoring.delete(author, rel);
        assertTrue(ReqCoverageLinkHelpers.getDownstreamRequirements(author, a).isEmpty());
    }

    @Test
    void legacyLogicChecksOnlyModifyAccess() throws Exception {
        String a = req("Private"), b = req("Private");
        // The setting is written by the author but read through the reader's context, so it is
        // shared rather than kept per user.
        ReqCoverageLinkSettings.setLegacyCoverageLinkLogic(author, true);
        try {
            assertTrue(ReqCoverageLinkSettings.isLegacyCoverageLinkLogic(reader));
            // Under the legacy logic the reader may link two Private objects that the current
            // checks would refuse.
            String rel = link(reader, a, b);
            state("Release", a);
            // With a Released, the legacy check refuses the reader's change with INTERNAL_ERROR,
            // and the reason is only in the cause's message.
            ReqCoverageLinkException denied = refused(reader, INTERNAL_ERROR, null, () -> ReqCoverageLinkAuthoring.setLinkStatus(reader, rel, Invalid));
            assertEquals("You may not modify both objects.", denied.getCause().getMessage());
            String c = req("Private");
            // The same modify-access refusal applies to creating a link from the Released a.
            denied = refused(reader, INTERNAL_ERROR, null, () -> link(reader, a, c));
            assertEquals("You may not modify both objects.", denied.getCause().getMessage());
            state("Private", a);
            ReqCoverageLinkAuthoring.setLinkStatus(reader, rel, Invalid);
            assertEquals(Invalid, ReqCoverageLinkHelpers.getCoverageLinkStatus(author, rel));
            ReqCoverageLinkAuthoring.delete(reader, rel);
            assertTrue(ReqCoverageLinkHelpers.getDownstreamRequirements(author, a).isEmpty());
        } finally {
            // The setting is reset in finally so a failure here cannot leave the legacy logic on
            // for later tests.
            ReqCoverageLinkSettings.setLegacyCoverageLinkLogic(author, false);
        }
        assertFalse(ReqCoverageLinkSettings.isLegacyCoverageLinkLogic(reader));
        // With the legacy logic off again, the same reader link between a and b is refused on
        // collaborative-space grounds.
        refused(reader, SECURITYCONTEXT_MISMATCH, null, () -> link(reader, a, b));
    }

    @Test
    void linkStatusSynthesisCoversAndRefinedInto() throws Exception {
        String x = req("InWork"), a = req("InWork"), b = req("InWork"), c = req("InWork"), d = req("InWork"), lone = req("InWork");
        // Links into x are a (Valid) and b (Suspect); links out of x are to c (Invalid) and d
        // (Valid).
        link(author, a, x);
        ReqCoverageLinkAuthoring.setLinkStatus(author, link(author, b, x), Suspect);
        ReqCoverageLinkAuthoring.setLinkStatus(author, link(author, x, c), Invalid);
        link(author, x, d);

        LinkStatusResult all = IReqLinkStatusOperation.create(author).withDirection(Direction.ALL).process(List.of(x, a, lone));
        // The list holds the covers status then the refinedInto status. x's incoming Valid and
        // Suspect links sum up to SUSPECT, and its outgoing Invalid and Valid links to INVALID. a
        // has only an outgoing Valid link, so covers is NONE and refinedInto is VALID. lone has no
        // links, so both are NONE.
        assertEquals(List.of(SUSPECT, INVALID), statuses(all, x));
        assertEquals(List.of(NONE, VALID), statuses(all, a));
        assertEquals(List.of(NONE, NONE), statuses(all, lone));
        LinkStatusResult covers = IReqLinkStatusOperation.create(author).withDirection(Direction.COVERS).process(List.of(x));
        // With Direction.COVERS only the covers status is computed, and refinedInto stays null.
        assertEquals(Arrays.asList(SUSPECT, null), statuses(covers, x));
        assertTrue(all.pidToLinkStatusErrorEntry.isEmpty());
    }

    static List<LinkStatusHelpers.LinkStatus> statuses(LinkStatusResult r, String pid) {
        LinkStatusResult.LinkStatusResultEntry e = r.pidToLinkStatusResultEntry.get(pid);
        // Arrays.asList is used because List.of would reject a null status.
        return Arrays.asList(e.coversStatus, e.refinedIntoStatus);
    }

    @Test
    void downstreamCompletionAnswersLinksAndTargets() throws Exception {
        String x = req("InWork"), c = req("InWork"), d = req("InWork");
        String toC = link(author, x, c), toD = link(author, x, d);
        // The c>d link gives the structure a second level below x.
        link(author, c, d);
        // the host's part: load the procedure by its class name and call main with the input ids
        CompletionJava procedure = (CompletionJava) Class.forName("com.lanvebex.requirements.completion.RequirementCompletion_getDownstreamReqs")
                .getDeclaredConstructor().newInstance();
        // Compared as a set, the result holds x's two outgoing links and their targets but not the
        // c>d link, so for this input the answer stops one level below x.
        assertEquals(Set.of(toC, toD, c, d), new HashSet<>(procedure.main(author, List.of(x), List.of())));
    }
}
