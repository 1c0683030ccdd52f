package com.lanvebex.requirements.reqOperations;

import static com.lanvebex.requirements.ReqCodeHelpers.requireNonNullAndNonEmpty;
import static com.lanvebex.requirements.ReqCoverageLinkHelpers.getDownstreamRequirements;
import static com.lanvebex.requirements.reqOperations.interfaces.ReqCoverageLinkException.ErrorCode.CREATE_CYCLIC_LINK;
import static com.lanvebex.requirements.reqOperations.interfaces.ReqCoverageLinkException.ErrorCode.CREATE_LINK_EXISTS;
import static com.lanvebex.requirements.reqOperations.interfaces.ReqCoverageLinkException.Operation.CREATE;
import static com.lanvebex.requirements.reqOperations.interfaces.ReqCoverageLinkException.Operation.DELETE;
import static com.lanvebex.requirements.reqOperations.interfaces.ReqCoverageLinkException.Operation.EDIT;

import com.lanvebex.requirements.ReqCoverageLinkHelpers;
import com.lanvebex.requirements.ReqCoverageLinkHelpers.ReqCoverageLinkStatus;
import com.lanvebex.requirements.ReqCoverageLinkSettings;
import com.lanvebex.requirements.ReqSchemaUtil;
import com.lanvebex.requirements.reqOperations.interfaces.ReqCoverageLinkException;
import com.lanvebex.requirements.reqOperations.interfaces.ReqCoverageLinkException.ErrorCode;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;

import java.util.Objects;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * This helper provides a wrapper to derivation relationship creation, deletion and status edition.
 * </br>
 * <strong>Note on transactions:</strong> each API in this class does not run in a Matrix transaction (ie: both for reading and updating any object)
 * <br/>
 * 
 */
public class ReqCoverageLinkAuthoring {
	/**
	 * Denials are logged at info level with their error code before being thrown.
	 */
	private static final XLogger logger = XLoggerFactory.getXLogger(ReqCoverageLinkAuthoring.class);

	/**
	 * Create coverage link.
	 * Creates a Derivation (coverage link) relationship between Subsystem Requirement
	 * and its Higher Level Requirement (Parent Requirement) 
	 *
	 * @param context - User Context
	 * @param fromID - Subsystem Requirement Id.
	 * @param toID   - Parent Requirement Id.
	 * @throws ReqCoverageLinkException Java exception that codifies the possible issues of the call
	 * @return coverage link id
	 */
	public static String create(Context context, String fromID, String toID) throws ReqCoverageLinkException {

		Objects.requireNonNull(context);
		requireNonNullAndNonEmpty(fromID);
		requireNonNullAndNonEmpty(toID);
		
		logger.info("Inputs: from: {} to: {}", fromID, toID);

		// A link from a requirement to itself is rejected as a cycle before any database read.
		if (fromID.equals(toID)) {
			logger.info("Denied: {}", CREATE_CYCLIC_LINK);
			throw new ReqCoverageLinkException(CREATE, CREATE_CYCLIC_LINK);
		}

		//Verify if relationship exists already
		boolean relationshipExists;
		try {
			// If toID is already reachable downstream of fromID, the link, direct or indirect, is
			// reported as existing.
			relationshipExists = getDownstreamRequirements(context, fromID).contains(DomainObject.newInstance(context, toID).getPhysicalId(context));
		}catch(MatrixException ex) {
			throw new ReqCoverageLinkException(CREATE, ex);
		}
		
		if (relationshipExists) {
			logger.info("Denied: {}", CREATE_LINK_EXISTS);
			throw new ReqCoverageLinkException(CREATE, CREATE_LINK_EXISTS);
		}
		
		// Verify that a cycle is not created
		// We look if there is any path that goes from relation's end to from
		// (with the new relation, such a path would form a cycle between fromID and
		// toID)
		boolean cycleExists;
		try {
			// If fromID is reachable from toID, the new link would close a loop, so it is refused.
			cycleExists = getDownstreamRequirements(context, toID).contains(DomainObject.newInstance(context, fromID).getPhysicalId(context));
		}catch(MatrixException ex) {
			throw new ReqCoverageLinkException(CREATE, ex);
		}

		if (cycleExists) {
			throw new ReqCoverageLinkException(CREATE, CREATE_CYCLIC_LINK);
		}
		
		// The existence and cycle checks run before the legacy switch, so both paths get them; any
		// failure reading the setting or in the legacy create is wrapped as a CREATE error.
		boolean isLegacyCoverageLinkLogic;
		try {
			isLegacyCoverageLinkLogic = ReqCoverageLinkSettings.isLegacyCoverageLinkLogic(context);
			if ( isLegacyCoverageLinkLogic ) {
				return ReqCoverageLinkAuthoringLegacy.create(context, fromID, toID);
			}
		} catch (Exception e) {
			throw new ReqCoverageLinkException(CREATE, e);
		}
		
		
		try {
			var relationship = DomainRelationship.connect(
				context, 
				DomainObject.newInstance(context, fromID), 
				ReqSchemaUtil.getDerivedRequirementRelationship(context), 
				DomainObject.newInstance(context, toID)
			);
			
			// The physical id is returned, and later delete and status calls expect that id.
			return relationship.getPhysicalId(context);
			
		} catch (MatrixException e) {

			// Matrix failures are mapped to an error code; only unmapped ones stay internal errors
			// carrying the cause, the rest become coded denials.
			var errorCode = ReqCoverageLinkHelpers.coverageLinkErrorCodeFromMatrixException(e);
			
			if (errorCode == ErrorCode.INTERNAL_ERROR) {
				throw new ReqCoverageLinkException(CREATE, e);
			}else {
				//Log message
				logger.info("Denied: {}", errorCode);
				throw new ReqCoverageLinkException(CREATE, errorCode);
			}
		}
	}
	
	
	/**
	 * Delete coverage link, also known as derivation link.
	 *
	 * @param context - User Context
	 * @param relPid - Relationship Physical Id of the Derivation (coverage link) between Subsystem Requirement and Parent Requirement
	 * @throws ReqCoverageLinkException Java exception that codifies the possible issues of the call
	 */
	public static void delete(Context context, String relPid) throws ReqCoverageLinkException {
		Objects.requireNonNull(context);
		requireNonNullAndNonEmpty(relPid);
		
		logger.info("Inputs: relPid: {}", relPid);

	
		// Unlike create, no graph checks happen here; the legacy path is chosen only by the
		// setting.
		boolean isLegacyCoverageLinkLogic;
		try {
			isLegacyCoverageLinkLogic = ReqCoverageLinkSettings.isLegacyCoverageLinkLogic(context);
			if( isLegacyCoverageLinkLogic ) {
				ReqCoverageLinkAuthoringLegacy.delete (context, relPid);
				return;
			}
		} catch(Exception exception) {
			throw new ReqCoverageLinkException(DELETE, exception);
		}
		
		try {
			DomainRelationship.disconnect(context, relPid);
		} catch (MatrixException e) {

			var errorCode = ReqCoverageLinkHelpers.coverageLinkErrorCodeFromMatrixException(e);
			
			if (errorCode == ErrorCode.INTERNAL_ERROR) {
				throw new ReqCoverageLinkException(DELETE, e);
			}else {
				//Log error code
				logger.info("Denied: {}", errorCode);
				throw new ReqCoverageLinkException(DELETE, errorCode);
			}
		}
	}
	
	
	/**
	 * Set coverage link status.
	 *
	 * @param context - User Context
	 * @param relPid - Relationship Physical Id of the Derivation (coverage link) between Subsystem Requirement and Parent Requirement
	 * @param coverageStatus - link status value
	 * @throws ReqCoverageLinkException Java exception that codifies the possible issues of the call
	 */
	public static void setLinkStatus(Context context, String relPid, ReqCoverageLinkStatus coverageStatus) throws ReqCoverageLinkException {

		Objects.requireNonNull(context);
		requireNonNullAndNonEmpty(relPid);
		Objects.requireNonNull(coverageStatus);

		logger.info("Inputs: relPid: {}, status: {}", relPid, coverageStatus);

		// The same attribute name is used by both the legacy and the current path.
		var attributeName = "Link Status";

		
		boolean isLegacyCoverageLinkLogic;
		try {
			isLegacyCoverageLinkLogic = ReqCoverageLinkSettings.isLegacyCoverageLinkLogic(context);
			if ( isLegacyCoverageLinkLogic) {
				ReqCoverageLinkAuthoringLegacy.setLinkStatus(context, relPid, attributeName, coverageStatus.toString());
				return;
			}
		} catch(Exception exception) {
			throw new ReqCoverageLinkException(EDIT, exception);
		}
		
		try {
			
			var relationship = DomainRelationship.newInstance(context, relPid);
			relationship.setAttributeValue(context, attributeName, coverageStatus.toString());
			
		} catch (MatrixException e) {
			
			var errorCode = ReqCoverageLinkHelpers.coverageLinkErrorCodeFromMatrixException(e);
			
			if (errorCode == ErrorCode.INTERNAL_ERROR) {
				throw new ReqCoverageLinkException(EDIT, e);
			}else {
				//Log message
				logger.info("Denied: {}", errorCode);
				throw new ReqCoverageLinkException(EDIT, errorCode);
			}
		}
	}
	
}
