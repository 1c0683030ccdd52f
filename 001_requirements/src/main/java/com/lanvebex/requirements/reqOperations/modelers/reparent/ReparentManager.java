/*
 * Moves or copies requirement structure relationships so that each child ends up under one fixed
 * parent, then places the new relationships in that parent's tree order. A caller creates an
 * instance for a parent, may change the mode (MOVE by default) and must set a destination before
 * calling process, or process fails. process keeps only input rels whose child has a requirement
 * type and records implement-link paths. It then connects each child to the parent and lets the
 * configured reparent (plus delete in MOVE mode) decide each source rel's lifecycle. Next it
 * re-anchors an AfterChild destination, disconnects rels marked DELETE_REPARENT and reconciles
 * their implement links, and finally orders the new rels through TreeOrderManager.
 */
package com.lanvebex.requirements.reqOperations.modelers.reparent;

import static com.lanvebex.requirements.reqOperations.interfaces.ReparentResult.RelLifecycle.DELETE_REPARENT;

import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.requirements.ReqChangeActionHelpers;
import com.lanvebex.requirements.ReqM1ConnectionHelpers;
import com.lanvebex.requirements.reconciliation.ILReconciliationServices;
import com.lanvebex.requirements.reqOperations.ReorderHelpers;
import com.lanvebex.requirements.reqOperations.ReorderResult;
import com.lanvebex.requirements.reqOperations.ReorderResult.AllSiblingsReset;
import com.lanvebex.requirements.reqOperations.ReorderResult.Detail;
import com.lanvebex.requirements.reqOperations.ReorderResult.NextSiblingImpacted;
import com.lanvebex.requirements.reqOperations.TreeOrderHelpers;
import com.lanvebex.requirements.reqOperations.TreeOrderManager;
import com.lanvebex.requirements.reqOperations.interfaces.IReqReparentOperation;
import com.lanvebex.requirements.reqOperations.interfaces.ReparentResult;
import com.lanvebex.requirements.reqOperations.interfaces.ReparentResult.RelLifecycle;
import com.lanvebex.requirements.reqOperations.interfaces.ReparentResult.ReparentResultEntry;
import com.lanvebex.requirements.reqOperations.interfaces.ReqTreeOrderException;
import com.lanvebex.requirements.reqOperations.interfaces.TreeLocations;
import com.lanvebex.requirements.reqOperations.interfaces.TreeLocations.AfterChild;
import com.lanvebex.requirements.reqOperations.interfaces.TreeLocations.FirstChild;
import com.lanvebex.requirements.reqOperations.interfaces.TreeLocations.LastChild;
import com.lanvebex.requirements.reqOperations.interfaces.TreeLocations.TreeLocation;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.factory.ConfigFilterablesFactory;
import com.matrixone.apps.factory.ConfigOperationsServicesFactory;
import com.matrixone.apps.interfaces.ICfgOperationImplementer;
import com.matrixone.apps.interfaces.IConfigFilterablesFactory;
import com.matrixone.apps.interfaces.IConfiguredOperationsServices;
import com.matrixone.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Holds mutable state: mode and location come from the chained with-methods, and process may
 * replace location with an amended AfterChild, so a later process call on the same instance uses
 * that amended anchor.
 */
public final class ReparentManager implements IReqReparentOperation {

    /**
     * Opens the object only to read its physical id, closes it, then delegates to the id-based
     * factory.
     */
    public static ReparentManager create(final Context ctx, final DomainObject parent) throws MatrixException {
        Objects.requireNonNull(ctx);
        Objects.requireNonNull(parent);
        parent.open(ctx);
        String parentId = parent.getPhysicalId(ctx);
        parent.close(ctx);
        return create(ctx, parentId);
    }

    /**
     * Only null-checks the id; the id is later compared with the from end of an AfterChild anchor
     * and used as the from end of every new rel.
     */
    public static ReparentManager create(final Context ctx, final String parentId) throws MatrixException {
        Objects.requireNonNull(ctx);
        Objects.requireNonNull(parentId);
        return new ReparentManager(ctx, parentId);
    }

    private ReparentManager(final Context ctx, final String parentId) {
        this.ctx = ctx;
        this.parentId = parentId;
    }

    @Override
    public ReparentManager withMode(final Mode mode) {
        Objects.requireNonNull(mode);
        this.mode = mode;
        return this;
    }

    @Override
    public ReparentManager withDestination(final TreeLocation location) throws MatrixException {
        Objects.requireNonNull(location);
        TreeLocation effectiveLocation = location;
        if (location instanceof AfterChild) {
            /*
             * The anchor rel must come from this parent. When the anchor is a ParameterAggregation rel, the
             * location is turned into FirstChild; otherwise the anchor child must be of a supported type.
             */
            final String relBeforeId = ((AfterChild) location).relId;
            // The extents entry holds the from id as key and the to id as value.
            Map.Entry<String, String> relBeforeExtentIds = ReqM1ConnectionHelpers.getRelExtents(ctx, relBeforeId);
            String relBeforeParentId = relBeforeExtentIds.getKey();
            String relBeforeChildId = relBeforeExtentIds.getValue();
            // An anchor under another parent could not be ordered among this parent's children, so
            // it is rejected.
            final boolean afterChildRelFromIsParent = relBeforeParentId.equals(parentId);
            if (!afterChildRelFromIsParent) {
                throw new IllegalStateException("AfterChild rel FROM is not the parent managed by this ReparentManager");
            }
            // getBusReqType yields null for types that are not supported requirement types, which
            // is how support is tested here and in process.
            final String busReqType =
                                    ReorderHelpers.getBusReqType(ctx, relBeforeParentId);
            boolean supportedReqParentType = null != busReqType;
            if (!supportedReqParentType) {
                throw new IllegalStateException("unsupported parent type");
            }
            DomainRelationship domRelCandidate = DomainRelationship.newInstance(ctx, relBeforeId);
            domRelCandidate.open(ctx);
            // An anchor that is a ParameterAggregation rel is not kept as an anchor; the
            // destination becomes the first child instead, and its child type is not checked.
            boolean parameterAggregation = domRelCandidate.getTypeName().equals("ParameterAggregation");
            domRelCandidate.close(ctx);
            if (parameterAggregation) {
                effectiveLocation = TreeLocations.firstChild();
            }
            else {
                boolean supportedReqChildType = null != ReorderHelpers.getBusReqType(ctx, relBeforeChildId);
                if (!supportedReqChildType) {
                    throw new IllegalStateException("unsupported child type");
                }
            }

        }
        else if (location instanceof FirstChild || location instanceof LastChild) {

        }
        else {
            // Any location kind other than AfterChild, FirstChild or LastChild is rejected.
            throw new IllegalStateException("Illegal tree location kind");
        }
        this.location = effectiveLocation;
        return this;
    }

    @Override
    public ReparentResult process(final List<String> inputRelIds)
        throws ReqTreeOrderException, MatrixException, Exception {
        Objects.requireNonNull(inputRelIds);
        // A destination must have been set; mode always has a value because it defaults to MOVE.
        if (Objects.isNull(location) || Objects.isNull(mode) || Objects.isNull(ctx)) {
            throw new IllegalStateException("ReparentManager: wrong state");
        }
        // prune relIds to only keep the eligible ones
        LinkedHashSet<String> inputRelIdsCache = new LinkedHashSet<>(inputRelIds);
        // The LinkedHashSet drops duplicates but keeps first-seen order, e.g. [r1, r2, r1] becomes
        // [r1, r2], and that order decides the order of the result and of the placed rels.
        Map<String, String> relIdToLeafId = new HashMap<>();
        Map<String, String> relIdToParentId = new HashMap<>();
        // split each rel's extents into its parent id and its leaf id
        Map<String, Map.Entry<String, String>> relIdToRelExtent = ReqM1ConnectionHelpers.getRelExtents(ctx, inputRelIdsCache);
        for (Map.Entry<String, Map.Entry<String, String>> e : relIdToRelExtent.entrySet()) {
            String relId = e.getKey();
            Map.Entry<String, String> relExtent = e.getValue();
            relIdToParentId.put(relId, relExtent.getKey());
            relIdToLeafId.put(relId, relExtent.getValue());
        }
        // Child types are fetched in one batch for all leaves.
        Map<String, String> leafIdToBusReqType = ReorderHelpers.getBusReqType(ctx, relIdToLeafId.values());
        // Keeps input order, e.g. [r1, r2, r3] where r2's child has no supported type gives [r1,
        // r3]; dropped rels are not touched and do not appear in the result.
        final List<String> inputRelIdsEligible = inputRelIdsCache.stream()
            .filter(relId -> Objects.nonNull(leafIdToBusReqType.get(relIdToLeafId.get(relId))))
            .collect(Collectors.toList());
        // trim back from and to maps from ineligible entries. 
        final HashSet<String> inputRelIdsCacheEligible = new HashSet<>(inputRelIdsEligible);
        // The from and to maps are cut down to the eligible rels so that later steps only see rels
        // they act on.
        Map<String, String> fromIds = relIdToParentId.entrySet().stream().filter(e -> inputRelIdsCacheEligible.contains(e.getKey()))
            .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
        Map<String, String> toIds = relIdToLeafId.entrySet().stream().filter(e -> inputRelIdsCacheEligible.contains(e.getKey()))
            .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
        // Order matters: paths are captured while the old rels still exist, new rels must exist
        // before configure pairs them, the anchor's tree order is read in adjustTargetLocation
        // before deleteInputRels may disconnect it, and tree orders are set last on the new rels.
        Map<String, List<Stack>> toIdToPath = captureImplementLinks(inputRelIdsEligible, fromIds, toIds);
        Map<String, String> relIdMap = createResultRels(inputRelIdsEligible, toIds);
        Map<String, RelLifecycle> relIdLifecycleMap = configure(inputRelIdsEligible, fromIds, toIds, relIdMap);
        adjustTargetLocation(relIdMap, relIdLifecycleMap);
        deleteInputRels(relIdLifecycleMap, fromIds, toIds);
        rerouteImplementLinks(relIdLifecycleMap, toIds, toIdToPath);
        ReorderResult treeOrderResult = updateTreeOrders(inputRelIdsEligible, relIdMap);
        // output mapping for result entries
        LinkedHashMap<String, ReparentResultEntry> resMap = new LinkedHashMap<>();
        // Result entries are keyed by the original rel id, in eligible input order, each with its
        // lifecycle and replacement rel id.
        for (String relId : inputRelIdsEligible) {
            String toRelId = relIdMap.get(relId);
            resMap.put(relId, ReparentResultEntry.create(relIdLifecycleMap.get(relId), toRelId));
        }
        LinkedHashMap<String, Double> relIdToTreeOrder = treeOrderResult.relIdToTreeOrder;
        Detail resDetail = treeOrderResult.detail;
        ReparentResult res = null;
        // A null detail means only the new rels got tree orders; NextSiblingImpacted also reports
        // the one sibling whose order changed; any other detail kind throws.
        if (Objects.isNull(resDetail)) {
            res = ReparentResult.create(resMap, relIdToTreeOrder);
        }
        else if (resDetail instanceof NextSiblingImpacted) {
            NextSiblingImpacted detail = (NextSiblingImpacted) resDetail;
            res = ReparentResult.createWithImpactedSibling(resMap, relIdToTreeOrder, detail.relId);
        }
        else if (resDetail instanceof AllSiblingsReset) {
            res = ReparentResult.createWithAllSiblingsReset(resMap, relIdToTreeOrder);
        }
        else {
            throw new IllegalStateException();
        }
        return res;
    }

    /**
     * Connects the parent to each eligible child and maps each source rel id to the new rel's
     * physical id.
     */
    private Map<String, String> createResultRels(final List<String> inputRelIdsEligible, final Map<String, String> toIds)
        throws MatrixException {
        Map<String, String> relIdMap = new HashMap<>();
        for (String relId : inputRelIdsEligible) {
            final String toId = toIds.get(relId);
            relIdMap.put(relId, ReorderHelpers.createStructuralReqConnection(ctx, parentId, toId).getPhysicalId(ctx));
        }
        // Change-action events are logged only when work is under change, and only after all rels
        // exist, since each event needs the new rel id.
        final boolean underChangeAction = ReqChangeActionHelpers.isWorkUnderChange(ctx);
        if (underChangeAction) {

            LWCServices.beginUserfact(ctx, "MODIFY", "");

            // The finally block ends the MODIFY userfact even when logging fails; the new rels are
            // kept either way.
            try {
                List relCreateEvents = new ArrayList<>();
                for (String relId : inputRelIdsEligible) {
                    final String toId = toIds.get(relId);
                    final String structuralRelId = relIdMap.get(relId);

                    relCreateEvents.add(ReqChangeActionHelpers.newRelCreateEvent(ctx, "Create", structuralRelId, parentId, toId));
                }
                LWCServices.logEvents(ctx, relCreateEvents);
            }
            finally {
                LWCServices.endUserfact(ctx);
            }
        }
        return relIdMap;
    }

    /**
     * Only rels marked DELETE_REPARENT are disconnected; COPY_REPARENT and SPLIT_REPARENT source
     * rels stay in place.
     */
    private void deleteInputRels(final Map<String, RelLifecycle> relIdLifecycleMap, final Map<String, String> fromIds,
                                 final Map<String, String> toIds)
        throws MatrixException {
        // delete obsolete structural rels
        final List<String> structuralRelIdsToDelete = relIdLifecycleMap.entrySet().stream()
            .filter(e -> (e.getValue() == DELETE_REPARENT)).map(e -> e.getKey()).collect(Collectors.toList());
        // Delete events are logged before the disconnect, with from and to ids from the maps built
        // in process.
        boolean underChangeAction = ReqChangeActionHelpers.isWorkUnderChange(ctx);
        if (underChangeAction) {

            LWCServices.beginUserfact(ctx, "MODIFY", "");

            try {
                List relDeleteEvents = new ArrayList<>();
                for (String relId : structuralRelIdsToDelete) {
                    final String fromId = fromIds.get(relId);
                    final String toId = toIds.get(relId);

                    relDeleteEvents.add(ReqChangeActionHelpers.newRelDeleteEvent(ctx, "Delete", relId, fromId, toId));
                }
                LWCServices.logEvents(ctx, relDeleteEvents);
            }
            finally {
                LWCServices.endUserfact(ctx);
            }
        }
        // Disconnect is skipped when there is nothing to delete.
        if (structuralRelIdsToDelete.size() > 0) {
            // toArray with a zero-length array returns a new array sized to the list.
            String[] relIds = new String[] {};
            relIds = structuralRelIdsToDelete.toArray(relIds);
            DomainRelationship.disconnect(ctx, relIds);
        }
    }

    /**
     * Maps eligible inputs to their new rel ids in input order, so the new rels are placed at the
     * destination in that order.
     */
    private ReorderResult updateTreeOrders(final List<String> inputRelIdsEligible, final Map<String, String> relIdMap)
        throws MatrixException, ReqTreeOrderException {
        List<String> targetRelIds = inputRelIdsEligible.stream().map(relId -> relIdMap.get(relId)).collect(Collectors.toList());
        TreeOrderManager mngr = TreeOrderManager.create(ctx, parentId);

        // Uses location as possibly amended by adjustTargetLocation.
        return mngr.withTargetLocation(location).process(targetRelIds);
    }

    /**
     * Sources are relIdMap's keys and targets its values; the map itself is also passed to
     * Reparent to pair each source with its new rel.
     */
    private Map<String, RelLifecycle> configure(final List<String> inputRelIdsEligible, Map<String, String> fromIds,
                                                Map<String, String> toIds, final Map<String, String> relIdMap)
        throws Exception {
        ICfgOperationImplementer.ConfiguredOperationGlobalResult globalResult = null;
        ICfgOperationImplementer.ConfiguredOperationResult result = null;

        IConfigFilterablesFactory filterableFactory = ConfigFilterablesFactory.getConfigFilterablesFactory(ctx);
        IConfigNavListOfFilterables sourceFilterables = filterableFactory.createListOfFilterablesFromPIDs(ctx, new ArrayList<>(relIdMap.keySet()));
        IConfigNavListOfFilterables targetFilterables = filterableFactory.createListOfFilterablesFromPIDs(ctx, new ArrayList<>(relIdMap.values()));
        IConfiguredOperationsServices services = ConfigOperationsServicesFactory.getConfiguredOperationsServices();

        // COPY reparents without a delete, so every rel gets COPY_REPARENT and globalResult stays
        // null.
        final boolean isSplit = mode == Mode.COPY;
        services.Reparent(ctx, sourceFilterables, targetFilterables, relIdMap, isSplit);
        if (!isSplit) {
            // In MOVE mode the configured delete runs on the sources, and its per-rel status
            // decides their lifecycle below.
            globalResult = services.Delete(ctx, sourceFilterables);
        }

        Map<String, RelLifecycle> relIdLifecycleMap = new HashMap<>();
        for (String relId : relIdMap.keySet()) {
            if (mode == Mode.COPY) {
                relIdLifecycleMap.put(relId, RelLifecycle.COPY_REPARENT);
            }
            else {
                // A NEED_PHYSICAL_OP status means the source rel must be physically disconnected
                // later (DELETE_REPARENT); any other status keeps it as SPLIT_REPARENT.
                result = globalResult.results.get(relId);
                if (result.instanceStatus == ICfgOperationImplementer.ConfiguredOperationStatus.NEED_PHYSICAL_OP) {
                    relIdLifecycleMap.put(relId, RelLifecycle.DELETE_REPARENT);
                }
                else {
                    relIdLifecycleMap.put(relId, RelLifecycle.SPLIT_REPARENT);
                }
            }
        }
        return relIdLifecycleMap;
    }

    /**
     * Keeps an AfterChild anchor valid when the anchor rel was itself reparented and is about to
     * be disconnected.
     */
    private void adjustTargetLocation(final Map<String, String> relIdMap,
                                      final Map<String, RelLifecycle> relIdLifecycleMap)
        throws MatrixException {
        if (location instanceof AfterChild) {
            final AfterChild afterLoc = (AfterChild) location;
            final String srcAfterRelId = afterLoc.relId;
            final String afterRelId = relIdMap.get(srcAfterRelId);
            // Example: the destination is AfterChild(r2) and r2 was moved to n2 with
            // DELETE_REPARENT, so n2 takes r2's tree order and the destination becomes
            // AfterChild(n2); an anchor outside the input has no mapping and stays unchanged.
            final boolean locationAmended = Objects.nonNull(afterRelId) && (relIdLifecycleMap.get(srcAfterRelId) == DELETE_REPARENT);
            if (locationAmended) {
                DomainRelationship domRel = DomainRelationship.newInstance(ctx, afterRelId);
                DomainRelationship afterDomRel = DomainRelationship.newInstance(ctx, srcAfterRelId);
                double afterTreeOrder = TreeOrderHelpers.getTreeOrder(ctx, afterDomRel);
                TreeOrderHelpers.setTreeOrder(ctx, domRel, afterTreeOrder);
                location = TreeLocations.afterChild(afterRelId);
            }
        }
    }

    /**
     * Records, before any rel is deleted, each child's path to root under its old parent, keyed by
     * child id; if two input rels share a child, the later one's path replaces the earlier.
     */
    private Map<String, List<Stack>> captureImplementLinks(final List<String> inputRelIds, final Map<String, String> fromIds, final Map<String, String> toIds)
        throws MatrixException {
        Map<String, List<Stack>> path = new HashMap<>();
        for (String relId : inputRelIds) {
            final String oldParentId = fromIds.get(relId);
            final String oldChildId = toIds.get(relId);
            path.put(oldChildId, ILReconciliationServices.getPathToRoot(ctx, oldParentId, oldChildId, false));
        }
        return path;
    }

    private void rerouteImplementLinks(final Map<String, RelLifecycle> relIdLifecycleMap, final Map<String, String> toIds,
                                       Map<String, List<Stack>> toIdToPath)
        throws MatrixException {
        // Only children of disconnected rels get their implement links reconciled; copied or split
        // rels keep their old structure.
        Set<String> deletedRelIds = relIdLifecycleMap.entrySet().stream().filter(e -> (e.getValue() == DELETE_REPARENT))
            .map(e -> e.getKey()).collect(Collectors.toSet());

        // keep only the paths whose key is the child of a deleted rel
        Set<String> toIdsToRestore = toIds.entrySet().stream().filter(e -> deletedRelIds.contains(e.getKey())).map(e -> e.getValue())
            .collect(Collectors.toSet());
        Map<String, List<Stack>> toIdToPathToRestore = toIdToPath.entrySet().stream().filter(e -> toIdsToRestore.contains(e.getKey()))
            .collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
        // The parent is opened only for the duration of the reconcile call.
        if (toIdToPath.size() > 0) {
            DomainObject parent = DomainObject.newInstance(ctx, parentId);
            parent.open(ctx);
            ILReconciliationServices.reconcileImplementLinksForMove(ctx, toIdToPathToRestore, parent);
            parent.close(ctx);
        }
    }

    /**
     * ctx and parentId are fixed at creation; parentId is the from end of every new rel and the
     * scope of the tree ordering.
     */
    private final Context ctx;
    private final String parentId;
    /**
     * MOVE unless withMode sets another mode.
     */
    private Mode mode = Mode.MOVE;
    /**
     * Null until withDestination succeeds; process refuses to run while it is null.
     */
    private TreeLocation location;
}
