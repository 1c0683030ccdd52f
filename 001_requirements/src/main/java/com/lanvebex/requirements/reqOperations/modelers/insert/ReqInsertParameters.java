/*
 * Holds the inputs for one insert: the parent and child objects, an optional child type, an
 * optional relationship type and optional previous and next neighbour relationships. Each setter
 * and constructor ignores values that fail ReqUtilities.isA, leaving the field null so that
 * ReqInsertOperation falls back to derived values or to last-child placement.
 */
package com.lanvebex.requirements.reqOperations.modelers.insert;

import com.lanvebex.requirements.util.ReqUtilities;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;

import java.util.Objects;

import matrix.db.Context;

/**
 * This class used for input parameters for insert connection
 */
public final class ReqInsertParameters {

  private String type;
  /**
   * This stays null until setChild receives a usable id, because no constructor sets the child.
   */
  private DomainObject child = null;
  private DomainObject parent;
  private DomainRelationship previousObjectRel;
  private DomainRelationship nextObjectRel;
  /**
   * When left null, the relationship type is looked up from the parent and child types.
   */
  private String relationshipType;

  /**
   * @return the relationship type
   */
  public String getRelationshipType() {
    return relationshipType;
  }

  /**
   * @return the type
   */
  public String getType() {
    return type;
  }

  /**
   * @return the previousObjectRel
   */
  public DomainRelationship getPreviousObjectRel() {
    return previousObjectRel;
  }

  /**
   * @return the nextObjectRel
   */
  public DomainRelationship getNextObjectRel() {
    return nextObjectRel;
  }

  /**
   * @return the parent
   */
  public DomainObject getParent() {
    return parent;
  }

  public DomainObject getChild() {
    return child;
  }

  /**
   * The argument is used as an object id for the child; blank values leave the child unset.
   */
  public void setChild(String childId) throws Exception {
    if (ReqUtilities.isA(childId)) {
      child = new DomainObject(childId);
    }
  }


  /**
   * Only the constructors call this, so the parent cannot be changed afterwards.
   */
  private void setParent(String parentOid) throws Exception {
    if (ReqUtilities.isA(parentOid)) {
      parent = new DomainObject(parentOid);
    }
  }


  /**
   * A blank value keeps any relationship type set earlier.
   */
  public void setRelationshiptype(String relationshiptype) throws Exception {
    if (ReqUtilities.isA(relationshiptype)) {
      relationshipType = relationshiptype;
    }
  }

  /**
   * Constructor to initialize the instance data.
   * 
   * @param context
   */
  public ReqInsertParameters(Context context, String parent, String childType) throws Exception {
    Objects.requireNonNull(context);
    // A null parent id throws here, while a blank one just leaves the parent unset.
    Objects.requireNonNull(parent);
    if (ReqUtilities.isA(parent)) {
      setParent(parent);
    }
    if (ReqUtilities.isA(childType))
      this.type = childType;

  }

  /**
   * Adds the neighbour relationship ids used to place the new link. If both are given, the
   * previous neighbour decides the position.
   */
  public ReqInsertParameters(Context context, String parent, String childType, String previousRel, String nextRel)
      throws Exception {
    Objects.requireNonNull(context);
    String parentObjOid = Objects.requireNonNull(parent);
    if (ReqUtilities.isA(childType))
      this.type = childType;

    if (ReqUtilities.isA(parentObjOid)) {
      setParent(parentObjOid);
    }
    if (ReqUtilities.isA(nextRel)) {
      nextObjectRel = new DomainRelationship(nextRel);
    }
    if (ReqUtilities.isA(previousRel)) {
      previousObjectRel = new DomainRelationship(previousRel);
    }
  }

}
