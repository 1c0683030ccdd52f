package com.lanvebex.requirements.authoring;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.platform.model.itf.nav.INavBusConnection;
import com.lanvebex.platform.model.itf.nav.INavBusProvider;
import com.lanvebex.platform.model.services.NavigationServicesProvider;
import com.lanvebex.plm.config.expression.exception.ConfigInvalidOperationException;
import com.lanvebex.requirements.reqOperations.interfaces.IReqReplaceOperation;
import com.lanvebex.requirements.reqOperations.modelers.replace.ReplaceManager;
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
 * The RequirementsConnectionAuthoringServices class is responsible for Insert &
 * Replace operation.
 */
public final class RequirementsConnectionAuthoringServices {

	/**
	 * Inserts the child into the parent and registers the new connection with
	 * the configured operations services.
	 *
	 * @param context          the user context
	 * @param children         the child element
	 * @param parent           the parent element
	 * @param relType          the relationship type
	 * @param latestRevisionID when not empty, the operation runs inside a
	 *                         "MODIFY" userfact and a create event is logged
	 * @param updateRevision   not used
	 * @return the created relationship
	 */
	@Deprecated
	public DomainRelationship insert(
			final Context context,
			final DomainObject children,
			final DomainObject parent,
			final RelationshipType relType,
			final String latestRevisionID,
			final boolean updateRevision) throws Exception {

		Objects.requireNonNull(context);
		Objects.requireNonNull(children);
		Objects.requireNonNull(parent);
		Objects.requireNonNull(relType);

		// The userfact is opened only when a revision id is given, and the blocks below close it
		// under the same condition, so the checks must stay identical.
		final boolean useUserFact = UIUtil.isNotNullAndNotEmpty(latestRevisionID);

		final String sFactName = "MODIFY";

		if (useUserFact) {
			LWCServices.beginUserfact(context, sFactName, "");
		}

		// call new Insert
		final Hashtable parameters = new Hashtable();
		parameters.put("relType", relType);

		// The delegate stores the created relationship in the parameters under "rel", which is
		// what this method returns after registration.
		final INavBusConnection connection;
		try {
			connection = this.insert(context, children, parent, parameters, latestRevisionID);
		} catch (final Exception e) {
			// The userfact begun above is ended when the insert fails, as the finally below does
			// after registration.
			if (useUserFact) {
				LWCServices.endUserfact(context);
			}
			throw e;
		}

		/*
		 * Register the new connection with the configured operations services.
		 */
		try {
			// Any failure while registering with the configured operations services is printed and
			// swallowed, so the relationship stays created even when registration fails.
			final IConfigFilterablesFactory filterableFactory = ConfigFilterablesFactory
					.getConfigFilterablesFactory(context);
			final IConfigNavFilterable filterable = filterableFactory.createFilterable(context, connection);
			IConfigNavListOfFilterables filterablesList = null;
			// When no filterable is produced for the connection, nothing is registered and the
			// relationship is still returned.
			if (null != filterable) {
				filterablesList = filterableFactory.createListOfFilterables(context, Arrays.asList(filterable.getNavBusConnection(context)));
				ConfigOperationsServicesFactory.getConfiguredOperationsServices().Add(context, filterablesList);
			}
		} catch (final ConfigInvalidOperationException e) {
			e.printStackTrace();
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			// Ending the userfact in finally keeps it balanced with the begin call even when
			// registration throws.
			if (useUserFact) {
				LWCServices.endUserfact(context);
			}
		}

		// This is the relationship placed under "rel" by the delegate insert, not the navigation
		// connection.
		return (DomainRelationship) parameters.get("rel");
	}

	/**
	 * Service to replace a component with a newer version or by latest revision.
	 *
	 * @param context                     the user context
	 * @param objectId                    not used
	 * @param requestObjectId             not used
	 * @param connectionId                not used
	 * @param connectionPhysicalId        the Physical Id of the connection to the
	 *                                    object to be replaced
	 * @param relationshipType            not used
	 * @param fromPhysicalId              not used
	 * @param parentObjectId              not used
	 * @param parentId                    not used
	 * @param replaceOption               specifies if the replacement is to be
	 *                                    performed by Latest revision or by a new
	 *                                    revision. Possible values -
	 *                                    replaceByLatestRevision, and
	 *                                    replaceByNewRevision
	 * @param changeId                    not used
	 * @return String as physical id of all relationships that have been modified
	 */
	@Deprecated
	public String replace(Context context, String objectId, String requestObjectId,
	                      String connectionId, String connectionPhysicalId, String relationshipType, String fromPhysicalId, String parentObjectId,
	                      String parentId, String replaceOption, String changeId) throws Exception {
		IReqReplaceOperation.Mode mode = null;
		// Any option other than "replaceByNewRevision", in any letter case, falls back to latest
		// revision; a null option throws here.
		if (replaceOption.equalsIgnoreCase("replaceByNewRevision")) {
			mode = IReqReplaceOperation.Mode.NEW_REVISION;
		} else {
			mode = IReqReplaceOperation.Mode.LATEST_REVISION;
		}

		// Only the physical id of the connection to the object being replaced is passed on; the
		// other arguments take no part in the replacement.
		return ReplaceManager.create(context).withMode(mode).process(connectionPhysicalId).resultRelId;
	}

	/**
	 * This method inserts the child into the parent.
	 *
	 * @param context           the user context
	 * @param children          the child object
	 * @param parent            the parent object
	 * @param sParams           the parameters of the insert operation; holds the
	 *                          relationship type under "relType" and receives the
	 *                          created relationship under "rel"
	 * @param latestRevisionPid when not empty, a create event is logged
	 * @return the newly created connection
	 */
	public INavBusConnection insert(
			final Context context,
			final DomainObject children,
			final DomainObject parent,
			final Hashtable<String, Object> sParams,
			final String latestRevisionPid) throws Exception {

		INavBusConnection newlyCreatedConnection = null;

		try {
			// Add the relationship
			final INavBusProvider navBusProvider = NavigationServicesProvider.getNavBusProvider();
			final String childPid = children.getInfo(context, "physicalid");
			// The child is attached by its physical id under the relationship type taken from
			// "relType", which must already be set in the parameters.
			final DomainRelationship parentChildRel = parent.addRelatedObject(context,
					(RelationshipType) sParams.get("relType"), true, childPid);

			try {
				/*
				 * LWC Create > Event
				 */
				if (UIUtil.isNotNullAndNotEmpty(latestRevisionPid)) {
					final List<LWCEvent> liEvents = new ArrayList<LWCEvent>(1);
					final StringList info = new StringList();
					info.add("physicalid[" + "connection" + "]");
					final Hashtable child = parentChildRel.getRelationshipData(context, info);
					final String pParentId = parent.getInfo(context, "physicalid");
					final String pChildId = children.getInfo(context, "physicalid");
					final boolean bReconnectedInstance = true;
					// The selectable returns a list, and its first entry is taken as the new
					// connection's physical id.
					final StringList connectionPid = (StringList) child.get("physicalid[" + "connection" + "]");
					final String strPid = connectionPid.get(0);
					// The event is built as a reconnected instance, owned by the child and marked
					// as an instance of the parent.
					final LWCEvent pEvent = new LWCEvent(strPid, bReconnectedInstance, "Create",
							"");
					pEvent.setOwnerId(pChildId);
					pEvent.setInstanceOf(pParentId);
					liEvents.add(pEvent);
					System.out.println("TRMAuthoring - logEvents***** ");
					/* ServiceEvent Log */
					LWCServices.logEvents(context, liEvents);
				}
			} catch (final MatrixException e) {
				e.printStackTrace();
				throw new MatrixException(e);
			}

			// The caller reads the created relationship back from "rel", so it must be stored
			// before this method returns.
			sParams.put("rel", parentChildRel);

			newlyCreatedConnection = navBusProvider.createNavBusConnection(context, parentChildRel);

		} catch (final Exception e) {
			// Every failure, including the rethrown MatrixException, reaches the caller wrapped in
			// a plain Exception.
			throw new Exception(e);
		}

		return newlyCreatedConnection;
	}

}
