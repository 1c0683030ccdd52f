package com.lanvebex.requirements.reqOperations;

import com.lanvebex.requirements.ReqSchemaUtil;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.TreeOrderUtil;

import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Legacy implementation of the coverage (derivation) link authoring.
 */
class ReqCoverageLinkAuthoringLegacy {
	/**
	 * Every operation here runs its write as super user after checking the caller's own access, so
	 * the access check must stay before the context push.
	 */
	private static final XLogger logger = XLoggerFactory.getXLogger(ReqCoverageLinkAuthoringLegacy.class);

	
	
	/**
	 * Creates the derivation link as super user, once modify access is granted on both ends.
	 * 
	 * @param context       user context
	 * @param fromId        from object id
	 * @param toId          to object id
	 * @return relationship id
	 * @throws Exception throws exception
	 */
	public static String create(Context context, String fromId, String toId) throws Exception {

		logger.info("Inputs: from:{} to:{}", fromId, toId);
		
		DomainObject fromObj = new DomainObject();
		fromObj.setId(fromId);

		// Proxy requirements cannot be the source of a link; this check runs as the calling user.
		String fromType = fromObj.getInfo(context, "type");
		if("Requirement Proxy".equalsIgnoreCase(fromType)) {
			String msg = EnoviaResourceBundle.getProperty(context, "emxRequirementsStringResource",
					context.getLocale(), "emxRequirements.Alert.TraceabilityAuthoring.RequirementProxy");
			throw new Exception(msg);
		}

		DomainObject fromObject = DomainObject.newInstance(context, fromId);
		DomainObject toObject = DomainObject.newInstance(context, toId);
		// Access is read before the push, so it reflects the caller rather than the pushed context.
		String accessFrom = fromObject.getInfo(context, "current.access[modify]");
		String accessTo = toObject.getInfo(context, "current.access[modify]");
		ContextUtil.pushContext(context);
		try {
			String strAccess = "FALSE";
			// Both ends must report modify access as "true", case ignored; otherwise the connect
			// is refused.
			if ("true".equalsIgnoreCase(accessFrom) && "true".equalsIgnoreCase(accessTo))
				strAccess = "TRUE";

			if (strAccess.equalsIgnoreCase("TRUE")) {
				StringList busSelects = new StringList();
				busSelects.add("id[connection]");

				DomainRelationship relObj = DomainRelationship.connect(context, fromObject,
						ReqSchemaUtil.getDerivedRequirementRelationship(context), toObject);
				Map mapRel = relObj.getRelationshipData(context, busSelects);
				StringList relatedIds = (StringList) mapRel.get("id[connection]");
				String relationShipId = relatedIds.get(0);
				// A fresh tree order is set on each new link so it sorts after existing ones.
				relObj.setAttributeValue(context, ReqSchemaUtil.getTreeOrderAttribute(context), "" + TreeOrderUtil.getNextTreeOrderValue());

				return relationShipId;
			} else {
				String msg = EnoviaResourceBundle.getProperty(context, "emxRequirementsStringResource",
						context.getLocale(), "emxRequirements.Alert.ConnectAccessRestricted");
				throw new MatrixException(msg);
			}
		} finally {
			// Popped in finally so the pushed context is restored even when the connect fails.
			ContextUtil.popContext(context);
		}
	}

	/**
	 * To delete the relationship between objects.
	 * 
	 * @param context        ( User Context)
	 * @param relationshipId - Relationship Id which is to be deleted
	 * @return confirmation message
	 * @throws (Exception)   throws exception
	 */
	public static String delete(Context context, String relationshipId) throws Exception {

		logger.info("Inputs: relId:{}", relationshipId);
		
		boolean contextPushed = false;
		try {
			DomainRelationship relObj = DomainRelationship.newInstance(context, relationshipId);
			// Checked as the caller before pushing, so super user rights never bypass the access
			// rule.
			requireModifyAccessOnEnds(context, relObj);
			ContextUtil.pushContext(context);
			// Tracked so finally pops only when the push really happened.
			contextPushed = true;
			DomainRelationship.disconnect(context, relationshipId, true);
			return "Derivation link is removed.";

		} catch (Exception e) {
			e.printStackTrace();
			// All failures, including access denial, are rethrown as FrameworkException.
			throw new FrameworkException(e);
		} finally {
			if (contextPushed) {
				ContextUtil.popContext(context);
			}
		}

	}

	/**
	 * This method updates an attribute value of a link.
	 * 
	 * @param context        user context
	 * @param relationshipId Relationship ID
	 * @param attributeName  Name of the attribute to be updated.
	 * @param attributeValue new value of the attribute
	 * @throws Exception throws exception
	 */
	public static void setLinkStatus(Context context, String relationshipId, String attributeName, String attributeValue) throws Exception {

		logger.info("Inputs: relId:{}, attribute:{}, value:{}", relationshipId, attributeName, attributeValue);
		
		// The access check uses its own relationship instance, created before the push.
		requireModifyAccessOnEnds(context, DomainRelationship.newInstance(context, relationshipId));
		ContextUtil.pushContext(context);
		try {

			DomainRelationship relObj = DomainRelationship.newInstance(context, relationshipId);
			relObj.setAttributeValue(context, attributeName, attributeValue);

		} finally {
			ContextUtil.popContext(context);
		}

	}

	/**
	 * Ensures the user of the context has modify access on both ends of the link.
	 */
	private static void requireModifyAccessOnEnds(Context context, DomainRelationship relObj) throws Exception {
		StringList relSelects = new StringList();
		relSelects.add("from.current.access[modify]");
		relSelects.add("to.current.access[modify]");
		Map mapRel = relObj.getRelationshipData(context, relSelects);
		if (!isGranted(mapRel.get("from.current.access[modify]")) || !isGranted(mapRel.get("to.current.access[modify]"))) {
			String msg = EnoviaResourceBundle.getProperty(context, "emxRequirementsStringResource",
					context.getLocale(), "emxRequirements.Alert.ConnectAccessRestricted");
			throw new MatrixException(msg);
		}
	}

	private static boolean isGranted(Object value) {
		if (value instanceof StringList) {
			StringList values = (StringList) value;
			// Relationship selects may come back as a list; only its first value counts, and an
			// empty list means no access.
			return !values.isEmpty() && "true".equalsIgnoreCase(String.valueOf(values.get(0)));
		}
		return "true".equalsIgnoreCase(String.valueOf(value));
	}
}
