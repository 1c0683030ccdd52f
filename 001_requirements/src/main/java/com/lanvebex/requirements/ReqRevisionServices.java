package com.lanvebex.requirements;

import com.lanvebex.enovia.versioning.factory.VersioningFactory;
import com.lanvebex.enovia.versioning.interfaces.IRequestAddVersion;
import com.lanvebex.enovia.versioning.interfaces.IVersioningServices;
import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.enovia.versioning.util.ENOVersioningVersion;
import com.matrixone.apps.domain.DomainObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class ReqRevisionServices {

    private static final XLogger _log = XLoggerFactory.getXLogger("REQModeler");

    /**
     * Enum to specify type of add versions mask
     */
    public enum AddVersionsMask {
        /**
         * @see IVersioningServices#addVersions(Context, String, int, Map)
         */
        WITH_FILE_COPY,

        /**
         * @see IVersioningServices#addVersions(Context, String, int, Map)
         */
        WITHOUT_FILE_COPY
    }


    /**
     * Enum to specify type of add versions operations
     */
    public enum AddVersionsOperations {
        /**
         * Add new revision within the revision sequence
         *
         * @see IVersioningServices#addVersions(Context, String, int, Map)
         */
        REVISION,

        /**
         * Add new duplication
         *
         * @see IVersioningServices#addVersions(Context, String, int, Map)
         */
        DUPLICATE
    }




    /**
     * Get the physical id of the last version of the provided object. Internally get the Last Version PID of the current object
     *
     * @param context client context
     * @param objectId The object id
     * @return
     * @throws Exception
     */
    public static String getLastVersionPid(Context context, String objectId) throws Exception {
        Objects.requireNonNull(context);
        Objects.requireNonNull(objectId);
        String objectPid = DomainObject.newInstance(context, objectId).getPhysicalId(context);

        // The result map is keyed by physical id, so the lookup uses the physical id of objectId.
        return getLastVersionPids(context, Arrays.asList(objectPid)).get(objectPid);
    }

    /**
     * Get the physical id of the last version of the provided object.
     *
     * @param context client context
     * @param objectIds : Collection<String> objectPid
     * @return
     * @throws Exception
     */
    public static Map<String, String> getLastVersionPids(Context context, Collection<String> objectIds) throws Exception {
        Objects.requireNonNull(context);
        Objects.requireNonNull(objectIds);
        Map<String, String> busPidToLastVersionPid = new HashMap<>();

                // Selects the last major id through the major id, giving the physical id of the
                // newest version in the revision sequence of each object.
                final String SELECT_BUS_ID_ATTR_MAJOR_ID_ATTR_LAST_MAJOR_ID = "majorid.lastmajorid";

                String busPid;
                String busLastVersionPid;

                QueryParams queryParams = QueryParams.getParams()
                        .setIds(ReqCodeHelpers.asStringList(objectIds))
                        .setSelectStatements(ReqCodeHelpers.asStringList(SELECT_BUS_ID_ATTR_MAJOR_ID_ATTR_LAST_MAJOR_ID));
                try (QueryIterator itBus = queryParams.exec(context)) {
                    // Objects the query does not return get no entry; duplicate ids map to the
                    // same physical id, so the later put overwrites with the same key.
                    for (BusinessObjectWithSelect objBus : itBus) {
                        // Keys are the physical ids read back from the database, not the ids
                        // passed in, which is why callers must pass physical ids to look them up
                        // again.
                        busPid = objBus.getPhysicalId(context);

                        busLastVersionPid = objBus.getSelectData(SELECT_BUS_ID_ATTR_MAJOR_ID_ATTR_LAST_MAJOR_ID);
                        busPidToLastVersionPid.put(busPid, busLastVersionPid);

                        // For debug purposes
                        _log.debug("ReqRevisionServices - getLastVersionPids - busPidToLastVersionPid - current busPid: {} - current busLastVersionPid: {}", busPid, busLastVersionPid);
                    }
                }
        return busPidToLastVersionPid;
    }

    /**
     * Add a new version of the object, keeping the default name and revision.
     */
    public static BusinessObject addRevision(Context context, String objectId, ReqRevisionServices.AddVersionsMask mask, ReqRevisionServices.AddVersionsOperations operations) throws Exception {
        Objects.requireNonNull(context);
        Objects.requireNonNull(objectId);
        // An empty name and a null revision are passed on to the versioning services, which keep
        // the default name and revision.
        return addRevision(context, objectId, "", null, mask, operations);
    }

    /**
     * Add a new version of the object with the given name and revision.
     */
    public static BusinessObject addRevision(Context context, String objectId, String newName, String newRevision, AddVersionsMask mask, ReqRevisionServices.AddVersionsOperations operations) throws Exception {

        Objects.requireNonNull(context);
        Objects.requireNonNull(objectId);

        return addVersion(context, objectId, newName, newRevision, mask, operations);
    }



    private static BusinessObject addVersion(Context context, String objectId, String newName, String newRevision, ReqRevisionServices.AddVersionsMask addVersionsMask, ReqRevisionServices.AddVersionsOperations addVersionsOperations) throws Exception {

        // Get the CAD ENOVersioningSemanticRelationType in adequacy with the REQ operation introduced
        ENOVersioningSemanticRelationType semanticRelationType = asENOVersioningSemanticRelationType(addVersionsOperations);
        _log.debug("ReqRevisionServices - addVersion - objId: {} - newName: {} - newRevision: {} - addVersionsMask: {} - semanticRelationType: {}", objectId, newName, newRevision, addVersionsMask, ENOVersioningSemanticRelationType.convertSemanticVersionTypeToString(semanticRelationType));

        DomainObject dObj;
        String versionId = null;
        String newVersionId;
        try {
            dObj = DomainObject.newInstance(context, objectId);
            versionId = dObj.getPhysicalId(context);

            IVersioningServices versioningServices = VersioningFactory.getVersioningServices();

            IRequestAddVersion request;
            Map<String, IRequestAddVersion> mapPidToRequestAddVersion = new HashMap<>();

            Map<String, ENOVersioningSemanticRelationType> oneObjectIdToSemanticRelationType = new HashMap<>();
            // The request and the semantic map are both keyed by the physical id, so the
            // versioning services can match each request to its own relation type.
            oneObjectIdToSemanticRelationType.put(versionId, semanticRelationType);
            request = versioningServices.newRequestAddVersion(versionId, newRevision, oneObjectIdToSemanticRelationType);

            mapPidToRequestAddVersion.put(versionId, request);
            // 193 adds versions with file copy, 129 without
            versioningServices.addVersions(context, newName, isWithFileCopy(addVersionsMask) ? 193 : 129, mapPidToRequestAddVersion);

            // The new id is only filled in by addVersions; reading it before that call would give
            // nothing usable.
            newVersionId = request.getNewVersionId();
            _log.debug("ReqRevisionServices - addVersion - newVersionId: {}", newVersionId);

        } catch (MatrixException ex) {
            _log.error("ReqRevisionServices - addVersion - Unable to get create a new version for the current object - versionId: {}", versionId);
            throw new Exception(ex);
        }

        // A null newVersionId is not checked and is passed straight to the BusinessObject
        // constructor.
        return new BusinessObject(newVersionId);
    }

    /**
     * Get the list of the revisions for the current object
     *
     * @param requirementsEnoviaContext client context
     * @return
     * @throws Exception
     */
    public static List<String> getRevisionList(Context requirementsEnoviaContext, String objectId) throws Exception {

        Objects.requireNonNull(requirementsEnoviaContext);
        Objects.requireNonNull(objectId);

        DomainObject dObj = DomainObject.newInstance(requirementsEnoviaContext, objectId);
        String physicalId = dObj.getPhysicalId(requirementsEnoviaContext);
        _log.debug("ReqRevisionServices - getRevisionList - objectId: {} - physicalId: {}", objectId, physicalId);

        IVersioningServices iEnoVersion = VersioningFactory.getVersioningServices();
        // The graph holds every version linked to this physical id, so the returned list includes
        // the object itself as well as its other revisions.
        Collection<ENOVersioningVersion> collectionVersions = iEnoVersion.getGraph(requirementsEnoviaContext, physicalId);

        return collectionVersions.stream()
                .map(enoVersion -> {
                    // Logging runs once per version inside the mapping, so debug output follows
                    // the order of the stream.
                    getRevisionListLogs(enoVersion);
                    return enoVersion.getPhysicalId();
                })
                .collect(Collectors.toList());
    }



    /**
     * Logs the main attributes of a version.
     */
    private static void getRevisionListLogs(ENOVersioningVersion enoVersion) {
        _log.debug("ReqRevisionServices - getRevisionListLogs ----------------- enoVersion.getDisplayName : {}", enoVersion.getDisplayName());
        _log.debug("ReqRevisionServices - getRevisionListLogs - enoVersion.getPhysicalId : {}", enoVersion.getPhysicalId());
        _log.debug("ReqRevisionServices - getRevisionListLogs - enoVersion.getType : {}", enoVersion.getType());
        _log.debug("ReqRevisionServices - getRevisionListLogs - enoVersion.getVersionId : {}", enoVersion.getVersionId());
    }


    /**
     * Get the CAD semantic relation type in adequacy with the REQ introduced operations
     *
     * @param addVersionsOperations
     * @return
     * @throws Exception
     */
    private static ENOVersioningSemanticRelationType asENOVersioningSemanticRelationType(AddVersionsOperations addVersionsOperations) throws Exception {
        ENOVersioningSemanticRelationType ret;
        // A null operation throws NullPointerException from the switch before reaching the default
        // branch.
        switch (addVersionsOperations) {
            case REVISION:
                // A revision maps to LAST so the new version is appended at the end of the
                // revision sequence rather than branched.
                ret = ENOVersioningSemanticRelationType.LAST;
                break;
            case DUPLICATE:
                ret = ENOVersioningSemanticRelationType.DUPLICATE;
                break;

            // Unreachable with the current enum constants; it keeps the method failing loudly if a
            // constant is added without a mapping.
            default:
                throw new Exception("ReqRevisionServices - asENOVersioningSemanticRelationType - Unable to identify the ENOVersioningSemanticRelationType");
        }
        return ret;
    }


    /**
     * Get the CAD AddVersionsMask in adequacy with the REQ introduced AddVersionsMask
     *
     * @param addVersionsMask
     * @return
     * @throws Exception
     */
    private static boolean isWithFileCopy(AddVersionsMask addVersionsMask) throws Exception {
        boolean ret;
        // A null mask throws NullPointerException from the switch, so addVersion fails before any
        // version is created.
        switch (addVersionsMask) {
            case WITH_FILE_COPY:
                ret = true;
                break;
            case WITHOUT_FILE_COPY:
                ret = false;
                break;

            // Unreachable with the current enum constants; it forces an explicit choice for any
            // constant added later.
            default:
                throw new Exception("ReqRevisionServices - isWithFileCopy - Unable to identify the AddVersionsMask");
        }
        return ret;
    }

}
