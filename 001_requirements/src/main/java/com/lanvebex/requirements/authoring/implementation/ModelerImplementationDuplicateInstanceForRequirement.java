/*
 * Duplicates each given parent-to-child connection by linking the same parent and child again with
 * a relationship of the same type. It then moves the copy to sit just after the original in the
 * parent's tree order and wraps it as a navigation connection. It returns a map from each original
 * connection to its copy.
 */
package com.lanvebex.requirements.authoring.implementation;

import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.IOxIdentifiable;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.requirements.reqOperations.TreeOrderManager;
import com.lanvebex.requirements.reqOperations.interfaces.TreeLocations;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.interfaces.IDuplicationServiceForConfiguredOperations;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.db.RelationshipType;

/**
 * Requirement Traceability implementation of
 * IDuplicationServiceForConfiguredOperations interface
 */
public class ModelerImplementationDuplicateInstanceForRequirement
		implements IDuplicationServiceForConfiguredOperations {

	/**
	 * take list of navBUsConnection and return list of newly created duplicate
	 * connection
	 *
	 * @param context
	 * @param connections
	 * @param params
	 *
	 * @return Map<INavBusConnection, INavBusConnection> returns old connection as
	 *         key and new connection as value
	 */
	@Override
	public Map<INavBusConnection, INavBusConnection> duplicateInstanceList(Context context,
			Set<INavBusConnection> connections,

			Hashtable<String, Object> params) throws Exception {

		// Keyed by the original connection object; holds one entry per element of the set, or none
		// for an empty set.
		final Map<INavBusConnection, INavBusConnection> originalRelToDuplicatedRelMap = new HashMap<>();

		INavBusConnection duplicatedInstance = null;
		for (INavBusConnection iNavBusConnection : connections) {
			duplicatedInstance = null;
			try {
				// The casts require every connection, and its from and to ends, to implement
				// IOxIdentifiable, or a ClassCastException is thrown; relID is kept only as the
				// ordering anchor.
				String relID=((IOxIdentifiable)iNavBusConnection).getOxid().getPhysicalid();
				String relType=((IOxIdentifiable)iNavBusConnection).getOxid().getType();
				String parentId=((IOxIdentifiable) iNavBusConnection.getFrom()).getOxid().getPhysicalid();
				String childId=((IOxIdentifiable) iNavBusConnection.getTo()).getOxid().getPhysicalid();
				DomainObject parentDO = new DomainObject(parentId);
				DomainObject childDO = new DomainObject(childId);

				RelationshipType relTypeObject = new RelationshipType(relType);

				// Creates a new relationship with the original's type, parent and child; the
				// original connection is left in place.
				DomainRelationship newParentChildRel = DomainRelationship.connect(context, parentDO, relTypeObject,
						childDO);

				String relPhysicalId = newParentChildRel.getPhysicalId(context);

				// Place the duplicate right after the original instance
				final TreeLocations.AfterChild afterChild = TreeLocations.afterChild(relID);

				// With original R1 under the parent, the new relationship is placed directly after
				// R1 rather than at the end.
				TreeOrderManager.create(context, parentId).withTargetLocation(afterChild)
						.process(Arrays.asList(relPhysicalId));

				duplicatedInstance = NavigationServicesProvider.getNavBusProvider()
						.createNavBusConnection(context, newParentChildRel);
			} catch (Exception e) {
				e.printStackTrace();
				// Rethrowing stops the loop at the first failure, so the map built so far is never
				// returned.
				throw e;
			}
			originalRelToDuplicatedRelMap.put(iNavBusConnection, duplicatedInstance);
		}
		return originalRelToDuplicatedRelMap;
	}
}
