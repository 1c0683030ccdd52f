/*
 * Replaces the requirement at the child end of a structure relationship with another revision of
 * it, then reconciles the moved sub-structure. Both public replace methods work the same way: read
 * the source's first-level children and their paths to the root chapter, repoint a relationship at
 * the target revision, and read the target's children. reRoot then computes the new paths and
 * turns each before/after pair into path-move user facts for reconciliation. Both run inside a
 * transaction that they start if none is active; an Exception aborts it, and otherwise it is
 * committed at the end.
 */
package com.lanvebex.requirements;

import com.lanvebex.i3dx.changelog.Userfact;
import com.lanvebex.requirements.reconciliation.ILReconciliationServices;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Stateless static helpers; all shared data is passed between methods as local maps and lists.
 */
public class ReplaceServices {

    /**
     * taskData "replaceByNewRevision" creates a new revision of the source and attaches
     * selectedRelId to it; any other value attaches the latest-revision relationship to the
     * existing last revision.
     */
    public static void replaceByLastNewRevision(Context context,
            String sourceReqObjectId,
            String selectedRelId,
            String rootChapterId,
            String taskData) throws Exception {

        // The transaction is opened only when the caller has none, but the commit below runs
        // whenever one is active, so a caller's own transaction is committed here too.
        if(!ContextUtil.isTransactionActive(context))
            ContextUtil.startTransaction(context, true);
        try
        {
            boolean proceed=false;
            // Keyed by child id; each value is the list of paths returned by getPathToRoot, which
            // reRoot later indexes in step with the after-move list.
            Map reqLeafToRootPathMapBeforeMove = new HashMap();
            HashMap reqLeafToRootPathMapAfterMove = new HashMap();
            MapList accumulateLatestRevSubRequirementRelList = new MapList();
            MapList lastNewRevReqRel = new MapList();

            StringList busSelectReqList = new StringList(1);
            busSelectReqList.add(DomainRelationship.SELECT_ID);
            // Only the source's direct children (one level, outgoing) are read, so deeper
            // descendants get no path comparison.
            MapList reqRelationships = getReqRelatedObjects(context, DomainObject.newInstance(context, sourceReqObjectId), busSelectReqList);

            StringList reqListBeforeMove =
                    new StringList(reqRelationships.size());

            // record each child's path to the root before the structure changes
            String ownReqId;
            // This snapshot must be taken before any relationship is moved, or the before and
            // after paths would be identical and no move facts would come out.
            for (int childIter = 0;
                    childIter < reqRelationships.size(); childIter++) {

                ownReqId =
                        (String) ((Map)reqRelationships.get(childIter)).
                        get(DomainRelationship.SELECT_ID);
                reqListBeforeMove.add(ownReqId);
                reqLeafToRootPathMapBeforeMove.put(ownReqId,
                        ILReconciliationServices.getPathToRoot(context,
                                rootChapterId,
                                ownReqId, true));
            }

            // The object is opened only long enough to read its id for the comparisons below.
            DomainObject lastRevisionDO = ReqServices.getLastRevision(context, sourceReqObjectId,true);
            lastRevisionDO.open(context);
            String lastRevDocStrId = lastRevisionDO.getId();
            lastRevisionDO.close(context);

            if ("replaceByNewRevision".equals(taskData)) {
                // A new revision may only be made from the latest one; a source that is not the
                // last revision fails with "NewerVersionExists".
                if (!sourceReqObjectId.equalsIgnoreCase(lastRevDocStrId)) {
                    throw new Exception("NewerVersionExists");
                }

                // The revision is made from lastRevDocStrId, which the check above has just shown
                // equals the source id.
                BusinessObject newRevObject = ReqServices.revise(context, lastRevDocStrId, true);
                newRevObject.open(context);
                String obtrevObjId = newRevObject.getObjectId();
                newRevObject.close(context);

                DomainObject dObjReplaceBy = DomainObject.newInstance(context, obtrevObjId);
                StringList relSelect = new StringList(1);
                relSelect.addElement(DomainRelationship.SELECT_ID + "[connection]");
                relSelect.addElement(DomainRelationship.SELECT_TYPE + "[connection]");

                // This is the same one-level query that getReqRelatedObjects runs, here on the
                // newly created revision.
                lastNewRevReqRel = dObjReplaceBy.getRelatedObjects(context, (getRequirementRelTypes(context)).toString(), // relPattern
                    (getRequirementTypes(context)).toString(), // objectPattern
                    busSelectReqList, // objectSelects
                    relSelect, // relationshipSelects
                    false, // getTo
                    true, // getFrom
                    (short) 1, // recurseToLevel
                    null, // objectWhere
                    null);
                // Repoints the selected relationship's to end, so the parent now points at the new
                // revision instead of the source.
                DomainRelationship.setToObject(context, selectedRelId, dObjReplaceBy);
                ResetSubRequirementLinkStatus(context, selectedRelId);
                // With no children on the new revision there is nothing to reconcile, so reRoot is
                // skipped.
                if (!lastNewRevReqRel.isEmpty()) {
                    proceed = true;
                }
            } else {
                // The reverse rule: a source that is already the last revision fails with
                // "AlreadyLastRev".
                if (sourceReqObjectId.equalsIgnoreCase(lastRevDocStrId)) {
                    throw new Exception("AlreadyLastRev");
                }

                // The move acts on the relationship id returned here, not on selectedRelId itself.
                String lastRelId = ReqServices.getLatestRevisionRelId (context, selectedRelId);

                // Children of the last revision, read before the relationship is moved, as on the
                // new revision branch.
                lastNewRevReqRel = getReqRelatedObjects(context, lastRevisionDO, busSelectReqList);
                DomainRelationship.setToObject(context, lastRelId, lastRevisionDO);
                ResetSubRequirementLinkStatus(context, lastRelId);
                proceed = true;
            }

            // In the else branch proceed is always true, so reRoot runs even when the last
            // revision has no children; it then does nothing.
            if (proceed) {
                reRoot(reqLeafToRootPathMapAfterMove, reqLeafToRootPathMapBeforeMove, lastNewRevReqRel, rootChapterId, context, reqListBeforeMove);
            }
        }
        catch( Exception e )
        {
            // The abort comes before the rethrow, so the caller never sees a half-moved structure
            // committed.
            ContextUtil.abortTransaction(context);
            throw e;

        } catch (Throwable e) {
            // Throwables that are not Exceptions, which reRoot may throw, are only printed, so
            // control goes on to the commit below.
            e.printStackTrace();
        }	

        // restoreContext is called before the commit on every path that reaches here with an
        // active transaction.
        if(ContextUtil.isTransactionActive(context))
        {
            ContextUtil.restoreContext(context);
            ContextUtil.commitTransaction(context);
        }
    }

    /**
     * Same flow as replaceByLastNewRevision, but the target is the given object newRevObjId and no
     * revision check is made. The return value is the id of the relationship that was moved.
     */
    public static String replaceByExistingRevision(Context context,
            String sourceReqObjectId,
            String selectedRelId,
            String rootChapterId,
            String newRevObjId,
            String taskData) throws Exception {

        if(!ContextUtil.isTransactionActive(context))
            ContextUtil.startTransaction(context, true);

        String lastRelId = null;
        try
        {
            boolean proceed=false;
            Map reqLeafToRootPathMapBeforeMove = new HashMap();
            HashMap reqLeafToRootPathMapAfterMove = new HashMap();
            MapList accumulateLatestRevSubRequirementRelList = new MapList();
            MapList lastNewRevReqRel = new MapList();

            StringList busSelectReqList = new StringList(1);
            busSelectReqList.add(DomainRelationship.SELECT_ID);
            MapList reqRelationships = getReqRelatedObjects(context, DomainObject.newInstance(context, sourceReqObjectId), busSelectReqList);

            StringList reqListBeforeMove =
                    new StringList(reqRelationships.size());

            // record each child's path to the root before the structure changes
            String ownReqId;
            for (int childIter = 0;
                    childIter < reqRelationships.size(); childIter++) {

                ownReqId =
                        (String) ((Map)reqRelationships.get(childIter)).
                        get(DomainRelationship.SELECT_ID);
                reqListBeforeMove.add(ownReqId);
                reqLeafToRootPathMapBeforeMove.put(ownReqId,
                        ILReconciliationServices.getPathToRoot(context,
                                rootChapterId,
                                ownReqId, true));
            }

            DomainObject dObjReplaceBy = DomainObject.newInstance(context, newRevObjId);

            dObjReplaceBy.open(context);
            dObjReplaceBy.getId();
            dObjReplaceBy.close(context);

            proceed=true;
            // Like the else branch above, the relationship to move is looked up from selectedRelId
            // and is not selectedRelId itself.
            lastRelId = ReqServices.getLatestRevisionRelId (context, selectedRelId);
            // Children of the existing revision, read before the relationship is moved.
            lastNewRevReqRel = getReqRelatedObjects(context, dObjReplaceBy, busSelectReqList);
            // Unlike the other method, the link status is not reset after this move.
            DomainRelationship.setToObject(context, lastRelId, dObjReplaceBy);

            if (proceed) {
                reRoot(reqLeafToRootPathMapAfterMove, reqLeafToRootPathMapBeforeMove, lastNewRevReqRel, rootChapterId, context, reqListBeforeMove);
            }	
            
        }
        catch( Exception e )
        {
            ContextUtil.abortTransaction(context);
            throw e;

        } catch (Throwable e) {
            e.printStackTrace();
        }	

        if(ContextUtil.isTransactionActive(context))
        {
            ContextUtil.restoreContext(context);
            ContextUtil.commitTransaction(context);
        }
        // Stays null only if the latest-revision lookup was never reached; an Exception before
        // that point is rethrown instead.
        return lastRelId;
    }
        
    /**
     * Builds the object pattern for related-object queries: four type names joined by commas with
     * no spaces, such as "A,B,C,D".
     */
    public static StringBuffer getRequirementTypes(Context context)
    {
        StringBuffer requirementTypes = new StringBuffer();
        requirementTypes.append(ReqSchemaUtil.getRequirementType(context));
        requirementTypes.append(",");
        requirementTypes.append(ReqSchemaUtil.getChapterType(context));
        requirementTypes.append(",");
        requirementTypes.append(ReqSchemaUtil.getRequirementGroupType(context));
        requirementTypes.append(",");
        requirementTypes.append(ReqSchemaUtil.getRequirementSpecificationType(context));

        return requirementTypes;
    }

    /**
     * Gets the relationship pattern for requirement module
     *
     * @param context
     *            the eMatrix <code>Context</code> object
     * @return StringBuffer - comma separated relationship names
     */
    public static StringBuffer getRequirementRelTypes(Context context)
    {
        StringBuffer requirementRelTypes = new StringBuffer();
        requirementRelTypes.append(ReqSchemaUtil.getSubRequirementRelationship(context));
        requirementRelTypes.append(",");
        requirementRelTypes.append(ReqSchemaUtil.getDerivedRequirementRelationship(context));
        requirementRelTypes.append(",");
        requirementRelTypes.append(ReqSchemaUtil.getSpecStructureRelationship(context));
        requirementRelTypes.append(",");
        requirementRelTypes.append(ReqSchemaUtil.getSubRequirementGroupRelationship(context));
        requirementRelTypes.append(",");
        requirementRelTypes.append(ReqSchemaUtil.getRequirementGroupContentRelationship(context));

        return requirementRelTypes;
    }

    /**
     * True when the object's policy has no minor revision sequence.
     */
    public static boolean isMajorPolicy(Context context, DomainObject obtReqObj) throws MatrixException
    {
        return !obtReqObj.getPolicy(context).hasMinorSequence(context);
    }

    public static DomainObject getLastMajorRevision(Context context, DomainObject dObWhatIfDoc) throws FrameworkException
    {
        // The select expression is resolved on the given object, and the id it returns is wrapped
        // in a new DomainObject.
        String lastMajor2 = "majorid.lastmajorid.bestsofar.id";
        String lastMajorId = dObWhatIfDoc.getInfo(context, lastMajor2);
        return DomainObject.newInstance(context, lastMajorId);
    }

    /**
     * For each child in reqRelationships, computes its paths to rootChapterId and compares them
     * index by index with the paths recorded before the move. Each child id must already be a key
     * of reqLeafToRootPathMapBeforeMove and hold at least as many paths; if not, the lookup fails.
     */
    public static void reRoot(Map reqLeafToRootPathMapAfterMove, Map reqLeafToRootPathMapBeforeMove, MapList reqRelationships,
            String rootChapterId, Context context, StringList reqListBeforeMove) throws Throwable {
        List userFactsForPathMove = new ArrayList();

        String ownReqId;
        for (int childIter = 0; childIter < reqRelationships.size(); childIter++) {
            ownReqId = (String) ((Map)reqRelationships.get(childIter)).
                    get(DomainRelationship.SELECT_ID);
            // This appends to the caller's list, so after the call it holds the ids from before
            // the move followed by the ids from after it.
            reqListBeforeMove.add(ownReqId);
            List pathAfterMove =
                    ILReconciliationServices.getPathToRoot(context, rootChapterId,
                            ownReqId, true);
            reqLeafToRootPathMapAfterMove.put(ownReqId, pathAfterMove);

            // compare each path before and after the move to collect the path-move user facts
            for(int i = 0; i < pathAfterMove.size(); i++) {
                // Path i after the move is paired with path i before it. For example, a child with
                // two paths gives two calls, pairing 0 with 0 and 1 with 1, and every fact is
                // added to the shared list as MOVERELATIONPATH.
                ILReconciliationServices.getUserFacts(context, (Stack)((List) reqLeafToRootPathMapBeforeMove.
                get(ownReqId)).get(i),
                (Stack)pathAfterMove.get(i),
                ownReqId, userFactsForPathMove, Userfact.UserFactType.MOVERELATIONPATH);
            }
        }

        // Reconciliation is called only when at least one fact was collected.
        if (!userFactsForPathMove.isEmpty()) {
            ILReconciliationServices.doReconcile(context, userFactsForPathMove);
        }
    }
    /**
     * Returns one map per directly connected child, found by following requirement relationships
     * from the given object. busSelect chooses the object fields in each map.
     */
    public static MapList getReqRelatedObjects(Context context,
            DomainObject stdRequirement,
            StringList busSelect) throws FrameworkException
    {
        StringList relSelectReq = new StringList(1);
        // The relationship id and type are also selected into each map, under the "[connection]"
        // keys.
        relSelectReq.addElement(DomainRelationship.SELECT_ID +
                "[connection]");
        relSelectReq.addElement(DomainRelationship.SELECT_TYPE +
                "[connection]");

        return stdRequirement.getRelatedObjects(context,
                (getRequirementRelTypes(context)).toString(),

                (getRequirementTypes(context)).toString(), // objectPattern
                busSelect, // objectSelects
                relSelectReq, // relationshipSelects
                false, // getTo
                true, // getFrom
                (short)1, // recurseToLevel
                null, // objectWhere
                null);
    }


        /**
         * Only relationships whose type is exactly "Sub Requirement" are changed; any other type
         * is left as it is.
         */
        public static void ResetSubRequirementLinkStatus(Context context, String strRelID) throws Exception  {
        // The type is read with a direct MQL query on the relationship id, so the comparison uses
        // the raw printed type name.
        String type = MqlUtil.mqlCommand(context, "print connection $1 select type dump", new String[]{strRelID});
        if("Sub Requirement".equals(type))
        {
                String strLinkStatus = ReqSchemaUtil.getLinkStatusAttribute(context);
                // The reset value is the link-status attribute's default, read from its
                // definition, so no value is hard-coded here.
                String strLinkStatusDefaultValue = MqlUtil.mqlCommand(context, "print attribute $1 select $2 dump", new String[]{strLinkStatus,"default"});
                DomainRelationship.setAttributeValue(context, strRelID, strLinkStatus, strLinkStatusDefaultValue);
        }
        }
}
