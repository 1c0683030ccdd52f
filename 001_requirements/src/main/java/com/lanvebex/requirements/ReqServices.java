package com.lanvebex.requirements;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.Objects;
import java.util.UUID;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectList;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * 
 * Services class
 *
 */
public class ReqServices {

  private static final XLogger _log = XLoggerFactory.getXLogger("REQModeler");

  public static final String DEFAULT_CREATION_PROPERTY = "emxRequirements.Default.Creation";
  public static final String STR_COMMA = ",";

  /**
   * Constructor
   * 
   * @throws Exception
   */
  public ReqServices() throws Exception {

  }

  /**
   * Get last major revision of the object specified by its id
   * 
   * @deprecated Use Version API instead
   * @param objectId
   * @return
   * @throws MatrixException
   */
  @Deprecated
  public static DomainObject getLastMajorRevision(Context context, String objectId) throws MatrixException {
    return getLastMajorRevision(context, DomainObject.newInstance(context, objectId));
  }

  /**
   * Get last major revision of the given object
   * 
   * @deprecated Use Version API instead
   * @param part
   * @return
   * @throws FrameworkException
   */
  @Deprecated
  public static DomainObject getLastMajorRevision(Context context, DomainObject part) throws FrameworkException {
    Objects.requireNonNull(context);
    Objects.requireNonNull(part);

    String pid = null;

    String lastPid = null;
    try {
      pid = part.getPhysicalId(context);
      _log.debug("ReqServices - getLastMajorRevision - BEFORE getLastVersionPid call - physicalId: {}", pid);
      lastPid = ReqRevisionServices.getLastVersionPid(context, pid);
    } catch (Exception e) {
      _log.error("ReqServices - getLastMajorRevision - Exception - physicalId: {}", pid);
      e.printStackTrace();
      throw new FrameworkException(e);
    }
    return DomainObject.newInstance(context, lastPid);
  }

  /**
   * Get the list of major revisions of the object specified by its id
   * 
   * @deprecated Use Version API instead
   * @param objectId
   * @return
   * @throws Exception
   */
  @Deprecated
  public static BusinessObjectList getMajorRevisionList(Context context, String objectId) throws Exception {
    BusinessObjectList bol = new BusinessObjectList();

    // Each revision id is wrapped without opening the object, so an id that no longer exists is
    // not detected here.
    for (String oid : ReqRevisionServices.getRevisionList(context, objectId)) {
      bol.add(new DomainObject(oid));
    }
    _log.debug("ReqServices - getMajorRevisionList - objects size : {}", bol.size());

    return bol;
  }

  /**
   * 
   * @deprecated Use Version API instead
   * @param context
   * @param originalObjId
   * @param copyFile
   * @return
   * @throws Exception
   */
  @Deprecated
  public static BusinessObject addRevision(Context context, String originalObjId, boolean copyFile) throws Exception {
    _log.debug("ReqServices - addRevision - objId: {} - copyFiles: {}", originalObjId, copyFile);
    // An empty revision level and a null autoname series are passed, so the choice of both is left
    // to ReqRevisionServices.addRevision.
    return addRevision(context, originalObjId, "", null, copyFile);
  }

  /**
   * 
   * @deprecated Use Version API instead
   * @param context
   * @param originalObjId
   * @param revLevel
   * @param autoNameSerie
   * @param copyFile
   * @return
   * @throws Exception
   */
  @Deprecated
  public static BusinessObject addRevision(Context context, String originalObjId, String revLevel, String autoNameSerie, boolean copyFile) throws Exception {
    // Revision and duplicate share one implementation and differ only in the operation constant
    // passed last.
    return ReqRevisionServices.addRevision(context, originalObjId, revLevel, autoNameSerie, copyFileMgt(copyFile), ReqRevisionServices.AddVersionsOperations.REVISION);
  }

  /**
   * 
   * @deprecated Use Version API instead
   * @param context
   * @param originalObjId
   * @param copyFile
   * @return
   * @throws Exception
   */
  @Deprecated
  public static BusinessObject addDuplicate(Context context, String originalObjId, boolean copyFile) throws Exception {
    _log.debug("ReqServices - addDuplicate - objId: {} - copyFiles: {}", originalObjId, copyFile);
    // Same defaults as addRevision: empty revision level and no autoname series.
    return addDuplicate(context, originalObjId, "", null, copyFile);
  }

  /**
   * 
   * @deprecated Use Version API instead
   * @param context
   * @param originalObjId
   * @param revLevel
   * @param autoNameSerie
   * @param copyFile
   * @return
   * @throws Exception
   */
  @Deprecated
  public static BusinessObject addDuplicate(Context context, String originalObjId, String revLevel, String autoNameSerie, boolean copyFile) throws Exception {
    return ReqRevisionServices.addRevision(context, originalObjId, revLevel, autoNameSerie, copyFileMgt(copyFile), ReqRevisionServices.AddVersionsOperations.DUPLICATE);
  }

  /**
   * Maps the boolean flag onto the mask that decides whether files are copied to the new version.
   */
  private static ReqRevisionServices.AddVersionsMask copyFileMgt(boolean copyFile) {
    return (copyFile ? ReqRevisionServices.AddVersionsMask.WITH_FILE_COPY : ReqRevisionServices.AddVersionsMask.WITHOUT_FILE_COPY);
  }

  /**
   * Finds the connection of the same type from the last major revision of the "from" object to the
   * same "to" object; returns oldRelId when none exists.
   */
  public static String getLatestRevisionRelId(Context context, String oldRelId) throws MatrixException, Exception {

    // use the relationship at the same tree level as default;
    String relIdToReroute = oldRelId;
    _log.debug("ReqServices - getLatestRevisionRelId - oldRel: {}", oldRelId);
    DomainRelationship relation = DomainRelationship.newInstance(context, oldRelId);
    relation.open(context);

    String from = relation.getFrom().getObjectId();
    String to = relation.getTo().getObjectId();
    String relType = relation.getTypeName();

    // Only the ends and type are needed, so the relationship is closed before any further query.
    relation.close(context);

    DomainObject lastVersionObj = getLastMajorRevision(context, from);

    lastVersionObj.open(context);
    String lastVersionID = lastVersionObj.getObjectId();
    lastVersionObj.close(context);
    String cmd = "query connection type $1 where $2 select $3 dump $4;";

    // Matches on the "from" id of the last revision and the unchanged "to" id, so only connections
    // between exactly these two objects are found.
    String where = "from.id==" + lastVersionID + " && to.id==" + to;
    String[] vectorOfNames = { relType, where, "id", "|" };
    // The command is run once to check it succeeds, and then a second time to read its output.
    if (new MQLCommand().executeCommand(context, cmd, vectorOfNames)) {
      String res = MqlUtil.mqlCommand(context, cmd, vectorOfNames);
      if (res != null && !res.isEmpty()) {
        // With "dump |" the output is split on the pipe, and index 1 is taken as the connection
        // id; a line with no pipe throws ArrayIndexOutOfBoundsException.
        final String[] relatedObjectInformation = res.split("[|]");
        // Set rel to last major revision
        relIdToReroute = relatedObjectInformation[1];
      }
    }

    _log.debug("ReqServices - getLatestRevisionRelId - relIdToReroute: {}", relIdToReroute);
    return relIdToReroute;
  }

  /**
   * Gets the new uuid string.
   *
   * @return the new uuid string
   */
  public static String getNewUUIDString() {
    return UUID.randomUUID().toString();
  }

  /**
   * Gets the new uuid HEX string.
   *
   * @return the new uuid HEX string
   */
  public static String getNewUUIDHEXString() {
    String uuidFormatted = getNewUUIDString();
    // Removes the four dashes and uppercases, giving 32 hex characters, e.g. "1b4e28ba-2fa1-..."
    // becomes "1B4E28BA2FA1...".
    return uuidFormatted.replaceAll("-", "").toUpperCase();
  }

  /**
   * Read the value of the TRM_EnforceChange_Disabled expression
   * 
   * @param context
   * @return the value of the expression
   * @throws Exception
   */
  public static String isReqEnforceChangeEnabled(Context context) throws Exception {
    // The method name aside, it returns the raw expression value as text, not a boolean.
    return MqlUtil.mqlCommand(context, "print expression $1 select $2 dump $3", new String[] { "TRM_EnforceChange_Disabled",
        "value", "|" });
  }

  /**
   * get the deep kindof of a type <br>
   * If the type is a kind of Requirement Specification : return the Requirement Specification type <br>
   * Else : return the kindof<br>
   * <b>WARNING : should always be used on a SAFE context</b>
   * 
   * @param context
   * @param type
   * @return The deep kindof
   * @throws Exception
   */
  public static String getkindof(Context context, String type) throws Exception {
    // get kindof
    String kindOf = MqlUtil.mqlCommand(context, "print type $1 select $2 dump $3", new String[] { type, "kindof", "|" });
    // kindof == Requirement Specification ?
    String isKindOfReqSpec = MqlUtil.mqlCommand(context, "print type $1 select $2 dump $3",
        new String[] { type, "kindof[Requirement Specification]", "|" });

    // if true return Requirement Specification type
    String retType = "";
    String isRequirementSpec = "TRUE";
    // Any type whose kindof includes Requirement Specification collapses to that one type; the
    // comparison ignores case.
    if (isKindOfReqSpec.equalsIgnoreCase(isRequirementSpec)) {
      retType = ReqSchemaUtil.getRequirementSpecificationType(context);
    } else {
      retType = kindOf;
    }

    return retType;
  }

  public static String getCustomDefaultPolicy(Context context, String relType) throws Exception {
    String policy = null;
    try {
      // Looks up the property by relType first; only if that throws is it tried again with the
      // kindof of the type.
      policy = getDefaultPolicyProperty(context, relType);
    } catch (Exception exception) {
      String kindof = getkindof(context, relType);
      try {
        policy = getDefaultPolicyProperty(context, kindof);
      } catch (Exception e) {
        // A failure on the second lookup yields null, not an exception; a failure inside getkindof
        // still propagates.
        policy = null;
      }
    }
    return policy;
  }

  private static String getDefaultPolicyProperty(Context context, String type) throws FrameworkException {
    // Whitespace is removed from the type, so "Requirement Specification" gives the key
    // emxRequirements.Default.Creation.DefaultRequirementSpecificationPolicy.
    return EnoviaResourceBundle.getProperty(context, DEFAULT_CREATION_PROPERTY + ".Default" + type.replaceAll("\\s+", "") + "Policy");
  }
}
