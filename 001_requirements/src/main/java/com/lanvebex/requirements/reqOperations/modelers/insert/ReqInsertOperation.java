/*
 * Connects an existing child object under a parent and places the new link in the parent's tree
 * order. insertExistingObject works out the ids, the child type and the relationship type from a
 * ReqInsertParameters, and rejects a parent that equals the child. For the derived-requirement
 * relationship it creates a coverage link through ReqCoverageLinkAuthoring. Otherwise it goes
 * through createNewConnection, which creates the relationship, registers it as a configuration
 * filterable and then positions it among its siblings. When the context carries a "Change Id", the
 * creation runs inside a user fact and a creation event is logged. The two static insert helpers
 * pass the new relationship back through a shared Hashtable under the key "rel".
 */
package com.lanvebex.requirements.reqOperations.modelers.insert;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.requirements.ReqSchemaUtil;
import com.lanvebex.requirements.reqOperations.ReqCoverageLinkAuthoring;
import com.lanvebex.requirements.reqOperations.TreeOrderManager;
import com.lanvebex.requirements.reqOperations.interfaces.IReqInsertOperation;
import com.lanvebex.requirements.reqOperations.interfaces.ReqCoverageLinkException;
import com.lanvebex.requirements.reqOperations.interfaces.TreeLocations;
import com.lanvebex.requirements.util.ReqUtilities;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.factory.ConfigFilterablesFactory;
import com.matrixone.apps.factory.ConfigOperationsServicesFactory;
import com.matrixone.apps.framework.ui.UIUtil;
import com.matrixone.apps.interfaces.IConfigFilterablesFactory;
import com.matrixone.apps.modeler_integration.IConfigNavFilterable;
import com.matrixone.apps.modeler_integration.IConfigNavListOfFilterables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

import matrix.db.Context;
import matrix.db.RelationshipType;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * This class implements the ReqInsertOperation interface to provide the features
 * for connecting existing objects.
 */
public class ReqInsertOperation implements IReqInsertOperation {

  /**
   * Returns the new relationship, or throws if the parent and the child are the same object or if
   * no relationship type can be found for the pair.
   */
  @Override
  public DomainRelationship insertExistingObject(Context context, ReqInsertParameters reqInsertParameters)
      throws ReqCoverageLinkException, Exception {
    DomainRelationship domRel = null;
    Context ctx = Objects.requireNonNull(context);
    String instanceOfStr = null;
    String parentStr = null;
    String parentType = null;

    DomainObject instanceOfObject = reqInsertParameters.getChild();
    if (!Objects.isNull(instanceOfObject)) {
      // A missing child or parent leaves its id null, but later steps dereference these values, so
      // both objects must in practice be set.
      instanceOfStr = instanceOfObject.getId(ctx);
    }
    DomainObject parentOwnerObject = reqInsertParameters.getParent();
    if (!Objects.isNull(parentOwnerObject)) {
      parentStr = parentOwnerObject.getId(ctx);
      parentType = parentOwnerObject.getType(ctx);
    }

    DomainRelationship previousObjectRel = reqInsertParameters.getPreviousObjectRel();
    DomainRelationship nextObjectRel = reqInsertParameters.getNextObjectRel();

    String instanceOfType = reqInsertParameters.getType();
    if (!ReqUtilities.isA(instanceOfType)) {
      // Without a usable type in the parameters, the child's own type is read, which requires the
      // child object to be present.
      instanceOfType = instanceOfObject.getType(ctx);
    }

    String relationshipType = reqInsertParameters.getRelationshipType();
    if (!ReqUtilities.isA(relationshipType)){
      // An explicit relationship type wins; otherwise one is looked up from the parent and child
      // types.
      relationshipType = ReqUtilities.getRelationship(ctx, parentType, instanceOfType);
    }

    Objects.requireNonNull(relationshipType);
    // Only a direct self-link is caught here, by comparing the two object ids case-insensitively.
    if (parentStr.equalsIgnoreCase(instanceOfStr))
      throw new Exception("Bad circular reference");

    // Derived-requirement links go through the coverage-link authoring path, and the previous and
    // next neighbours are not used for ordering on that path.
    if (relationshipType.equalsIgnoreCase(ReqSchemaUtil.getDerivedRequirementRelationship(ctx))) {
      domRel = DomainRelationship.newInstance(ctx, ReqCoverageLinkAuthoring.create(ctx, parentStr, instanceOfStr));
    }

    // Any other relationship type falls through to a plain connection that is then tree-ordered.
    if (domRel == null)
      domRel = createNewConnection(ctx, Objects.requireNonNull(parentOwnerObject),
          Objects.requireNonNull(instanceOfObject), Objects.requireNonNull(relationshipType), previousObjectRel, nextObjectRel);

    return domRel;
  }

  /**
   * @param context
   * @param parentOwnerObject
   * @param instanceOfObject
   * @param relationshipType
   * @param previousObjectRel
   * @param nextObjectRel
   * @return the new relationship
   * @throws Exception
   */
  private DomainRelationship createNewConnection(Context context, DomainObject parentOwnerObject,
      DomainObject instanceOfObject, String relationshipType, DomainRelationship previousObjectRel, DomainRelationship nextObjectRel)
      throws Exception {
    Context ctx = Objects.requireNonNull(context);
    DomainObject parent = Objects.requireNonNull(parentOwnerObject);
    DomainObject instance = Objects.requireNonNull(instanceOfObject);
    String relType = Objects.requireNonNull(relationshipType);
    String sChangeId = null;
    // A change id found in the context's custom data is what later turns on the user fact and the
    // event logging in insert.
    if (ctx.getCustomData("Change Id") != null) {
      sChangeId = ctx.getCustomData("Change Id");
    }
    if (!Objects.isNull(sChangeId)) ctx.setCustomData("Change Id", sChangeId);

    // The relationship must exist before it is ordered, because tree ordering works on its
    // physical id.
    DomainRelationship newRel = insert(context, parent, instance, new RelationshipType(relType), sChangeId, true);
    setTreeOrderOnRel(ctx, parent, previousObjectRel, nextObjectRel, newRel);
    return newRel;
  }

  /**
   * @param context
   * @param parentOwnerObject
   * @param previousObjectRel
   * @param nextObjectRel
   * @param newRel
   * @throws Exception
   */
  private void setTreeOrderOnRel(Context context, DomainObject parentOwnerObject, DomainRelationship previousObjectRel,
      DomainRelationship nextObjectRel, DomainRelationship newRel) throws Exception {
    Context ctx = Objects.requireNonNull(context);
    DomainObject parent = Objects.requireNonNull(parentOwnerObject);
    parent.open(ctx);// open for tree operations
    // Tree ordering is keyed by the parent's physical id, not its object id.
    String parentPhysicalId = parent.getPhysicalId(ctx);

    TreeLocations.TreeLocation targetLocation;
    String previousPhysicalId = null;
    if (Objects.nonNull(previousObjectRel)) {
      // Each neighbour relationship is opened before its physical id is read.
      previousObjectRel.open(ctx);
      previousPhysicalId = previousObjectRel.getPhysicalId(ctx);
    }

    String nextPhysicalId = null;
    if (Objects.nonNull(nextObjectRel)) {
      nextObjectRel.open(ctx);
      nextPhysicalId = nextObjectRel.getPhysicalId(ctx);
    }

    // With no neighbours the new link goes last. A previous neighbour takes priority and the link
    // goes right after it. A next neighbour alone puts it right after the sibling before that
    // neighbour, or first when there is none.
    if (Objects.isNull(previousPhysicalId) && Objects.isNull(nextPhysicalId)) {
      targetLocation = TreeLocations.lastChild();
    } else if (Objects.nonNull(previousPhysicalId)) {
      targetLocation = TreeLocations.afterChild(previousPhysicalId);
    } else if (Objects.nonNull(nextPhysicalId)) {
      targetLocation = TreeLocations.firstChild();
      newRel.open(ctx);
      // The new link is already among the parent's children, so it is skipped. The loop keeps the
      // last other id seen before the next neighbour. For example, keys R1, R2, NEW, R3 with next
      // = R3 give afterChild(R2), and a next neighbour met first leaves firstChild.
      for (String relId : TreeOrderManager.create(context, parentPhysicalId).getRelIdToTreeOrders().keySet()) {
        if (relId.equals(nextPhysicalId)) break;
        if (!relId.equals(newRel.getPhysicalId(ctx))) targetLocation = TreeLocations.afterChild(relId);
      }
    } else {
      throw new IllegalArgumentException("wrong tree order target");
    }

    newRel.open(ctx);
    String orderedElementId = newRel.getPhysicalId(ctx);
    // A fresh TreeOrderManager for the parent moves only the new link to the chosen location.
    TreeOrderManager.create(context, parentPhysicalId).withTargetLocation(targetLocation)
        .process(Arrays.asList(orderedElementId));
  }


  /**
   * Helper method for inserting this connection into Database.
   * 
   * @param context
   * @param parentDb
   * @param childDb
   * @param relType
   * @param changeId
   * @param createFilterable
   * @return the new relationship
   * @throws Exception
   */
  private static DomainRelationship insert(Context context, DomainObject parentDb, DomainObject childDb,
      RelationshipType relType, String changeId, boolean createFilterable) throws Exception {
    Context ctx = Objects.requireNonNull(context);
    DomainObject parent = Objects.requireNonNull(parentDb);
    DomainObject child = Objects.requireNonNull(childDb);
    RelationshipType relationshipType = Objects.requireNonNull(relType);

    // The table carries the relationship type in and receives the created relationship under "rel"
    // from the inner insert.
    Hashtable table = new Hashtable();
    table.put("relType", relationshipType);

    // The user fact is opened only when there is a change id, and the finally clause closes it
    // under the same condition so that begin and end stay paired.
    if (UIUtil.isNotNullAndNotEmpty(changeId)) {
      LWCServices.beginUserfact(context, "MODIFY", ""); //$NON-NLS-1$ //$NON-NLS-2$
    }

    try {
      // The connection is created inside the try block, so a failure there still reaches the
      // finally clause that closes the user fact.
      INavBusConnection busConnection = insert(context, parent, child, (Hashtable<String,Object>)table, changeId);
      IConfigFilterablesFactory fFact = ConfigFilterablesFactory.getConfigFilterablesFactory(ctx);
      IConfigNavFilterable newFilterable = fFact.createFilterable(ctx, busConnection);
      // If no filterable is produced, the connection is left out of the configured operations, but
      // the relationship still exists.
      if (newFilterable != null) {
        IConfigNavListOfFilterables filterables = fFact.createListOfFilterables(ctx, Arrays.asList(newFilterable.getNavBusConnection(ctx)));
        ConfigOperationsServicesFactory.getConfiguredOperationsServices().Add(ctx, filterables);
      }
    } finally {
      if (UIUtil.isNotNullAndNotEmpty(changeId)) {
        LWCServices.endUserfact(context);
      }
    }
    // This is null unless the inner insert reached its table.put step.
    return (DomainRelationship)table.get("rel");
  }


  /**
   * @param context
   * @param parent
   * @param child
   * @param table
   * @param changeId
   * @throws Exception
   */
  private static INavBusConnection insert(Context context, DomainObject parent, DomainObject child,
      Hashtable<String, Object> table, String changeId) throws Exception {
    // Any failure, including the rethrown MatrixException, is wrapped once more in a plain
    // Exception.
    try {
      INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();
      String parentId = parent.getInfo(context, "physicalid");
      // The child is connected to the parent by the parent's physical id, using the relationship
      // type taken from the table.
      DomainRelationship domRel = child.addRelatedObject(context, (RelationshipType)table.get("relType"), true, parentId);
      try {
        if (UIUtil.isNotNullAndNotEmpty(changeId)) {
          List oEvents = new ArrayList(1);
          StringList busSelects = new StringList();
          busSelects.add("physicalid[connection]");
          Hashtable ret = domRel.getRelationshipData(context, busSelects);
          String instanceOfPID = child.getInfo(context, "physicalid");
          String parentOwnerPID = parent.getInfo(context, "physicalid");
          // Only the first value of the connection's physical id is used as the event's id.
          String connectionPID = ((StringList)ret.get("physicalid[connection]")).get(0);

          // The event records a creation, with the parent as owner and the child as the instanced
          // object.
          LWCEvent lwcEvent = new LWCEvent(connectionPID, true, "Create", "");
          lwcEvent.setOwnerId(parentOwnerPID);
          lwcEvent.setInstanceOf(instanceOfPID);
          oEvents.add(lwcEvent);
          System.out.println("TRMAuthoring - logEvents***** ");
          LWCServices.logEvents(context, oEvents);
        }
      } catch (MatrixException me) {
        me.printStackTrace();
        throw new MatrixException(me);
      }
      // This runs after event logging, so a logging failure leaves "rel" unset even though the
      // relationship was already created.
      table.put("rel", domRel);
      return navBusProvider.createNavBusConnection(context, domRel);
    } catch (Exception e) {
      throw new Exception(e);
    }
  }

}
