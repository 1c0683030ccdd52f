/*
 * Replaces a parent-to-child relationship with a new one that points to another revision of the
 * child object. process first reads the old relationship's tree order, type and two ends. It then
 * calls revise, which, depending on mode, either creates a new revision or takes the latest
 * existing one, and connects the parent to that revision with the same relationship type.
 * Configuration services then decide the outcome: DELETE_REPLACE copies the old tree order to the
 * new relationship and disconnects the old one, while SPLIT_REPLACE appends the new relationship
 * as the parent's last child and keeps the old one. When work is under change, create and delete
 * events are logged as well.
 */
package com.lanvebex.requirements.reqOperations.modelers.replace;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.requirements.ReqChangeActionHelpers;
import com.lanvebex.requirements.ReqM1ConnectionHelpers;
import com.lanvebex.requirements.ReqRevisionServices;
import com.lanvebex.requirements.reqOperations.TreeOrderHelpers;
import com.lanvebex.requirements.reqOperations.TreeOrderManager;
import com.lanvebex.requirements.reqOperations.interfaces.IReqReplaceOperation;
import com.lanvebex.requirements.reqOperations.interfaces.ReplaceResult;
import com.lanvebex.requirements.reqOperations.interfaces.TreeLocations;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.factory.ConfigFilterablesFactory;
import com.matrixone.apps.factory.ConfigOperationsServicesFactory;
import com.matrixone.apps.interfaces.ICfgOperationImplementer;
import com.matrixone.apps.interfaces.IConfigFilterablesFactory;
import com.matrixone.apps.interfaces.IConfiguredOperationsServices;
import com.matrixone.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;

import matrix.db.Context;
import matrix.db.RelationshipType;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public final class ReplaceManager implements IReqReplaceOperation {

    private static final XLogger _log = XLoggerFactory.getXLogger("REQModeler");

    private final Context ctx;
    /**
     * Decides how revise picks the target revision; it starts as LATEST_REVISION and, once
     * withMode changes it, applies to every later process call on this instance.
     */
    private Mode mode;

    /**
     * Rejects a null context here, so later platform calls never receive one.
     */
    public static ReplaceManager create(Context ctx) {
        return new ReplaceManager(Objects.requireNonNull(ctx));
    }

    private ReplaceManager(Context ctx) {
        this.ctx = ctx;
        this.mode = Mode.LATEST_REVISION;
    }

    @Override
    public ReplaceManager withMode(Mode mode) {
        this.mode = Objects.requireNonNull(mode);
        return this;
    }

    @Override
    public ReplaceResult process(String relId) throws MatrixException, Exception {

        // The tree order is read at the start because in the DELETE_REPLACE case the old
        // relationship is disconnected at the end and its order is copied onto the new one.
        Objects.requireNonNull(relId);

        //Get original relationship informations
        DomainRelationship relOld = DomainRelationship.newInstance(ctx, relId);

        //Get original relationship's treeOrder before deleting it
        Double relOldTreeOrder = TreeOrderHelpers.getTreeOrder(ctx, relOld);

        //Get old relationship's parent and child
        Map.Entry<String, String> ends = ReqM1ConnectionHelpers.getRelExtents(ctx, relId);
        // The entry key is used as the parent object id and the value as the child object being
        // replaced.
        String busParentPid = ends.getKey();
        String busOldPid = ends.getValue();

        //Make sure latest revision of object
        relOld.open(ctx);
        // The type is read between open and close so the new connection below uses the same
        // relationship type as the old one.
        RelationshipType relOldType = relOld.getRelationshipType();
        relOld.close(ctx);
        // revise throws before anything is connected, e.g. NEW_REVISION on a child that is not the
        // latest, or LATEST_REVISION on a child already at the latest, so such failures leave the
        // structure unchanged.
        String busNewRevPid = revise(ctx, busOldPid, mode);

        //Create second relationship
        DomainObject doParent = DomainObject.newInstance(ctx, busParentPid);
        DomainRelationship relNewRev = doParent.addToObject(ctx, relOldType, busNewRevPid);
        // The new relationship's physical id is the one passed to configuration, tree ordering,
        // event logging and the returned result.
        String relNewRevUpdatedId = relNewRev.getPhysicalId(ctx);

        //Replace the old relationship through Configuration Services
        Hashtable<String, Object> configParams = new Hashtable<>();
        ReplaceResult.RelLifecycle relLifecycle = configure(relId, relNewRevUpdatedId, configParams);

        //Place the second relationship in the parent's tree order
        if (relLifecycle == ReplaceResult.RelLifecycle.DELETE_REPLACE) {
            //Copy the sequence order of old relationship to new relationship
            TreeOrderHelpers.setTreeOrder(ctx, relNewRev, relOldTreeOrder);
        } else {
          // In the split case the old relationship keeps its place, so the new one is appended as
          // the parent's last child instead of taking the old order.
          TreeOrderManager.create(ctx, busParentPid)
            .withTargetLocation(TreeLocations.lastChild())
            .process(Arrays.asList(relNewRevUpdatedId));
        }

        // Events are logged before the disconnect below, while the old relationship still exists.
        boolean isWorkUnderChange = ReqChangeActionHelpers.isWorkUnderChange(ctx);
        //Log the replace event
        if (isWorkUnderChange) {
            logReplaceEvent(relId, busOldPid, relNewRevUpdatedId, busNewRevPid, busParentPid, configParams);
        }

        //Disconnect original relationship if required
        if (relLifecycle == ReplaceResult.RelLifecycle.DELETE_REPLACE) {
          // Only DELETE_REPLACE removes the old relationship; with SPLIT_REPLACE both
          // relationships remain connected to the parent.
          DomainRelationship.disconnect(ctx, relId);
        }

        return ReplaceResult.create(relId, relLifecycle, relNewRevUpdatedId);
    }

    /**
     * Builds one-element filterable lists for the old and new relationships, maps old id to new id
     * and calls Replace. It then reads the status stored under the old id: NEED_PHYSICAL_OP gives
     * DELETE_REPLACE, and any other status gives SPLIT_REPLACE. It also adds a flag to
     * configParams, which the caller reuses.
     */
    private ReplaceResult.RelLifecycle configure(String originRelId, String reattachedRelId, Hashtable<String, Object> configParams) throws Exception {

        configParams.put("PARAM_USERFACT_IGNORED_BYCCM" ,true);
        Map<String, String> replaceMap = new HashMap<String, String>();
        IConfigFilterablesFactory fact = ConfigFilterablesFactory.getConfigFilterablesFactory(ctx);
        IConfigNavListOfFilterables originFilterables = fact.createListOfFilterablesFromPIDs(ctx, Arrays.asList(originRelId));

        // Populate the map which associate old relationship to the new relationship
        IConfigNavListOfFilterables replacedFilterables = fact.createListOfFilterablesFromPIDs(ctx,
            Arrays.asList(reattachedRelId));

        replaceMap.put(originRelId, reattachedRelId);

        IConfiguredOperationsServices confServices = ConfigOperationsServicesFactory.getConfiguredOperationsServices();
        _log.debug("ReplaceManager - configure - call confServices.Replace - inputRelId : {} - resultRelId : {}", originRelId, reattachedRelId);
        ICfgOperationImplementer.ConfiguredOperationGlobalResult operationResult =
            confServices.Replace(ctx, originFilterables, replacedFilterables, replaceMap, configParams);

        // The result is looked up by the old relationship id, the same key used in replaceMap.
        ICfgOperationImplementer.ConfiguredOperationResult opResult =
            operationResult.results.get(originRelId);
        return opResult.instanceStatus == ICfgOperationImplementer.ConfiguredOperationStatus.NEED_PHYSICAL_OP ?
            ReplaceResult.RelLifecycle.DELETE_REPLACE :
            ReplaceResult.RelLifecycle.SPLIT_REPLACE;
    }

    /**
     * Logs two events in one call: a create-from event for the new relationship (parent, new
     * child, derived from the old relationship) and a delete event for the old one. endUserfact
     * runs in finally, so the userfact bracket closes even if building or logging an event throws.
     */
    private void logReplaceEvent(String relOldId, String busOldPid, String relNewRevId, String busNewRevPid, String busParentPid, Map<String, ?> configParams) throws MatrixException {

        Objects.requireNonNull(ctx);
        Objects.requireNonNull(relOldId);
        Objects.requireNonNull(busOldPid);
        Objects.requireNonNull(relNewRevId);
        Objects.requireNonNull(busNewRevPid);
        Objects.requireNonNull(busParentPid);

        LWCServices.beginUserfact(ctx, "REPLACEER", "");
        try {
            LWCEvent copyEvent = ReqChangeActionHelpers.newRelCreateFromEvent(
                ctx,
                "create rel operation",
                relNewRevId,
                busParentPid,
                busNewRevPid,
                relOldId,
                configParams);

            LWCEvent deleteEvent = ReqChangeActionHelpers.newRelDeleteEvent(
                ctx,
                "delete rel operation",
                relOldId,
                busParentPid,
                busOldPid,
                configParams);

            LWCServices.logEvents(ctx, Arrays.asList(copyEvent, deleteEvent));
        } finally {
            LWCServices.endUserfact(ctx);
        }
    }

    /**
     * Returns the physical id of the child revision to connect. With NEW_REVISION the old child
     * must be the latest; a revision with file copy is created and, under change, its events are
     * logged. With LATEST_REVISION the old child must not be the latest, and the latest is
     * returned. Example: old child is revision A and the latest is B; LATEST_REVISION returns B's
     * id, while NEW_REVISION throws NewerVersionExists.
     */
    private static String revise(Context ctx, String busOldPid, Mode mode) throws MatrixException, Exception {

        String busNewRevPid = null;
        // The latest version is converted to a physical id so it can be compared with busOldPid in
        // the same id form.
        String busLatestRevPid = DomainObject.newInstance(ctx, ReqRevisionServices.getLastVersionPid(ctx, busOldPid)).getPhysicalId(ctx);
        _log.debug("ReplaceManager - revise - busLatestRevPid: {}", busLatestRevPid);
        if (mode == Mode.NEW_REVISION) {
          //Check if this is latest revision
          if (!busOldPid.equals(busLatestRevPid)) {
              throw new Exception("NewerVersionExists");
          }

          //Revise object
          busNewRevPid = ReqRevisionServices.addRevision(ctx, busLatestRevPid, ReqRevisionServices.AddVersionsMask.WITH_FILE_COPY, ReqRevisionServices.AddVersionsOperations.REVISION).getObjectId();
          // addRevision yields an object id, which is converted here to a physical id to match the
          // form process uses.
          busNewRevPid = DomainObject.newInstance(ctx, busNewRevPid).getPhysicalId(ctx);
          _log.debug("ReplaceManager - revise - NEW_REVISION - busNewRevPid: {}", busNewRevPid);
          boolean isWorkUnderChange = ReqChangeActionHelpers.isWorkUnderChange(ctx);

          if (isWorkUnderChange) {
              // The revision's create and revise events are logged inside their own userfact
              // bracket, closed in finally.
              LWCServices.beginUserfact(ctx, "LogUnderAction", "");
              try{
                LWCEvent copyEvent = ReqChangeActionHelpers.newBusCreateFromEvent(
                    ctx,
                    "Create new revision",
                    busNewRevPid,
                    busOldPid);

                  final LWCEvent writeEvent = ReqChangeActionHelpers.newBusVersionEvent(
                    ctx,
                    "Revise",
                    busOldPid);

                  LWCServices.logEvents(ctx, Arrays.asList(copyEvent, writeEvent));
              } finally {
                  LWCServices.endUserfact(ctx);
              }

          }
        }
        else if (mode == Mode.LATEST_REVISION) {
          //Check if already at latest revision
          if (busOldPid.equalsIgnoreCase(busLatestRevPid)) {
              throw new Exception("AlreadyLastRev");
          }

          busNewRevPid = busLatestRevPid;
          _log.debug("ReplaceManager - revise - LATEST_REVISION - busLatestRevPid: {}", busLatestRevPid);
        }
        else {
            // Any other Mode value is rejected.
            throw new Exception("Unknown revise mode");
        }

        return busNewRevPid;
    }

}
