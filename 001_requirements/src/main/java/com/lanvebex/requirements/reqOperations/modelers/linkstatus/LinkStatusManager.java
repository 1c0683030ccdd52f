package com.lanvebex.requirements.reqOperations.modelers.linkstatus;

import com.lanvebex.requirements.reqOperations.LinkStatusHelpers;
import com.lanvebex.requirements.reqOperations.LinkStatusHelpers.LinkStatus;
import com.lanvebex.requirements.reqOperations.LinkStatusHelpers.RelDirection;
import com.lanvebex.requirements.reqOperations.interfaces.IReqLinkStatusOperation;
import com.lanvebex.requirements.reqOperations.interfaces.LinkStatusResult;
import com.lanvebex.requirements.reqOperations.interfaces.LinkStatusResult.LinkStatusErrorEntry;
import com.lanvebex.requirements.reqOperations.interfaces.LinkStatusResult.LinkStatusResultEntry;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This class is an implementation of the IReqLinkStatusOperation interface that
 * will get the statuses of the coverage/refinement links of Requirements
 */
public final class LinkStatusManager implements IReqLinkStatusOperation {

  /**
   * Create a new instance of the link status manager
   * 
   * @param context
   * @return instance of the link status manager
   */
  public static LinkStatusManager create(Context context) {
    return new LinkStatusManager(context);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.lanvebex.requirements.reqOperations.interfaces.IReqLinkStatusOperation#
   * withDirection(com.lanvebex.requirements.reqOperations.interfaces.
   * IReqLinkStatusOperation.Direction)
   */
  @Override
  public LinkStatusManager withDirection(Direction direction) {
    this.direction = Objects.requireNonNull(direction);
    return this;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.lanvebex.requirements.reqOperations.interfaces.IReqLinkStatusOperation#
   * process(java.util.Collection)
   */
  @Override
  public LinkStatusResult process(Collection<String> objectIds) throws MatrixException, Exception {
    // Duplicate ids are collapsed, so each object gets at most one result entry.
    Objects.requireNonNull(objectIds);
    if (Objects.isNull(direction) || Objects.isNull(context)) {
      throw new IllegalStateException("LinkStatusManager: wrong state");
    }
    Set<String> objectIdList = new HashSet<>(objectIds);

    // Both directions are always fetched, even when only one is requested.
    Map<String, Map<String, LinkStatus>> toPathInformation = LinkStatusHelpers.getDerivedRequirementsStatus(context,
        objectIdList, RelDirection.TO);
    Map<String, Map<String, LinkStatus>> fromPathInformation = LinkStatusHelpers.getDerivedRequirementsStatus(context,
        objectIdList, RelDirection.FROM);

    Map<String, LinkStatusErrorEntry> errorResults = new HashMap<String, LinkStatusErrorEntry>();

    Map<String, LinkStatusResultEntry> successResults = new HashMap<>();
    for (String objectId : objectIdList) {
      try {
        LinkStatus coversStatus = null;
        // COVERS is derived from the TO-direction paths and REFINED_INTO from the FROM-direction paths.
        if ((direction == Direction.COVERS) || (direction == Direction.ALL)) {
          coversStatus = computeCoversStatus(objectId, toPathInformation);
        }
        LinkStatus refinedIntoStatus = null;
        if ((direction == Direction.REFINED_INTO) || (direction == Direction.ALL)) {
          refinedIntoStatus = computeRefinedIntoStatus(objectId, fromPathInformation);
        }
        // always set entry
        successResults.put(objectId, LinkStatusResultEntry.create(coversStatus, refinedIntoStatus));
      } catch (Exception e) {
        errorResults.put(objectId, LinkStatusErrorEntry.create(e.getMessage()));
      }
    }

    return LinkStatusResult.create(successResults, errorResults);
  }

  /**
   * Compute COVERS link status
   * 
   * @param objectId
   * @param relevantPathInformation
   * @return the combined COVERS link status
   */
  private LinkStatus computeCoversStatus(String objectId, Map<String, Map<String, LinkStatus>> relevantPathInformation)
      throws Exception {
    Objects.requireNonNull(objectId);
    Objects.requireNonNull(relevantPathInformation);
    return computeSynthesisStatus(objectId, relevantPathInformation);
  }

  /**
   * Compute REFINED_INTO link status
   * 
   * @param objectId
   * @param relevantPathInformation
   * @return the combined REFINED_INTO link status
   */
  private LinkStatus computeRefinedIntoStatus(String objectId, Map<String, Map<String, LinkStatus>> relevantPathInformation)
      throws Exception {
    Objects.requireNonNull(objectId);
    Objects.requireNonNull(relevantPathInformation);
    return computeSynthesisStatus(objectId, relevantPathInformation);
  }

  private LinkStatus computeSynthesisStatus(String objectId, Map<String, Map<String, LinkStatus>> relevantPathInformation)
      throws Exception {
    Objects.requireNonNull(objectId);
    Objects.requireNonNull(relevantPathInformation);
    // An object absent from the path map is an error, while an object present with no paths yields
    // NONE.
    if (!relevantPathInformation.containsKey(objectId)) {
      throw new Exception(RETRIEVE_LINK_STATUS_ERROR);
    }
    Collection<LinkStatus> topLevelObjectPathInformation = relevantPathInformation.get(objectId).values();
    return computeSynthesis(topLevelObjectPathInformation);
  }

  /**
   * Combine the results of all the direct relationship path. Top link must be
   * invalid when one path is invalid. Top link must be suspect when all path are
   * valid in case there's at least one suspect. In other case, top link is
   * considered as valid
   * 
   * @param pathInformation
   * @return the combined path status for the specified operation
   */
  private LinkStatus computeSynthesis(Collection<LinkStatus> pathInformation) {
    Objects.requireNonNull(pathInformation);
    if (pathInformation.size() == 0)
      return LinkStatus.NONE;

    // If one invalid then invalid, else suspect if one is suspect, else valid

    if (pathInformation.stream().anyMatch(x -> x == LinkStatus.INVALID))
      return LinkStatus.INVALID;
    else if (pathInformation.stream().anyMatch(x -> x == LinkStatus.SUSPECT))
      return LinkStatus.SUSPECT;
    else
      return LinkStatus.VALID;
  }

  /**
   * Constructor
   * 
   * @param context
   */
  private LinkStatusManager(Context context) {
    // The context is not checked here; a null context surfaces only when process is called, as an
    // IllegalStateException.
    this.context = context;
  }

  private final Context context;
  /**
   * This must be set through withDirection before process is called, or process throws.
   */
  private Direction direction;

  private static String RETRIEVE_LINK_STATUS_ERROR = "Failed to retrieve link status information";
}
