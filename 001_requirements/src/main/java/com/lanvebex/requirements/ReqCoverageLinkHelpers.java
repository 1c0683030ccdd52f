/*
 * Reads coverage-link data for requirements: a relationship's Link Status attribute as an enum,
 * and the physical ids of objects linked through Derived Requirement relationships. It also
 * converts between coverage-link error codes and MatrixException. One method adds the code as an
 * extra message, and the other reads it back from the second line of the message.
 */
package com.lanvebex.requirements;

import com.lanvebex.requirements.reqOperations.LinkStatusHelpers;
import com.lanvebex.requirements.reqOperations.interfaces.ReqCoverageLinkException;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipQueryParams;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class ReqCoverageLinkHelpers {
	/**
	 * Constant names must match the stored Link Status values exactly, because
	 * getCoverageLinkStatus maps them with valueOf.
	 */
	public enum ReqCoverageLinkStatus {
		Suspect, Valid, Invalid; 
	}
	
	public static ReqCoverageLinkStatus getCoverageLinkStatus(Context context, String relId) throws MatrixException {
		Objects.requireNonNull(context);
		ReqCodeHelpers.requireNonNullAndNonEmpty(relId);
		RelationshipQueryParams params = RelationshipQueryParams.getParams()
				.setIds(ReqCodeHelpers.asStringList(relId))
				.setSelectStatements(ReqCodeHelpers.asStringList("attribute[Link Status]"));
		String linkStatus = null;
		// Only the first returned row is read, and try-with-resources closes the iterator
		// afterwards.
		try(RelationshipQueryIterator iterator = params.exec(context)) {
		for (RelationshipWithSelect object : iterator) {
			linkStatus = object.getSelectData("attribute[Link Status]");
			break;
		}
		}
		
		// If no row came back, linkStatus is still null and valueOf throws NullPointerException. A
		// value that matches no constant throws IllegalArgumentException.
		return ReqCoverageLinkStatus.valueOf(linkStatus);
	}
	
	public static Set<String> getDownstreamRequirements(Context context, String objectId) throws MatrixException {
		Objects.requireNonNull(context);
		ReqCodeHelpers.requireNonNullAndNonEmpty(objectId);
		// Downstream means following outgoing Derived Requirement relationships to the objects at
		// their to end.
		return getAllCoverageLinkRequirements(context, objectId, LinkStatusHelpers.RelDirection.FROM);
	}
	
	public static MatrixException matrixExceptionFromCoverageLinkErrorCode(ReqCoverageLinkException.ErrorCode i_coverageLinkErrorCode) {
		// The fixed text comes first and the error code is added as a further message, which
		// coverageLinkErrorCodeFromMatrixException later reads back.
		MatrixException result = new MatrixException("blocked by Coverage Link Trigger");
		result.addMessage(i_coverageLinkErrorCode.toString());
		return result;
	}

	public static ReqCoverageLinkException.ErrorCode coverageLinkErrorCodeFromMatrixException(MatrixException i_matrixException) {
		try {
			String l_message = i_matrixException.getMessage();
			// A null message, a single-line message or a line naming no ErrorCode constant all
			// land in the catch and return INTERNAL_ERROR.
			String l_coverageLinkErrorCode = l_message.split("\\n")[1];
			return ReqCoverageLinkException.ErrorCode.valueOf(l_coverageLinkErrorCode);
		} catch (Exception i_e) {
			return ReqCoverageLinkException.ErrorCode.INTERNAL_ERROR;
		}
	}
	
	private static Set<String> getAllCoverageLinkRequirements(Context context, String objectId, LinkStatusHelpers.RelDirection direction) throws MatrixException {
		Objects.requireNonNull(context);
		ReqCodeHelpers.requireNonNullAndNonEmpty(objectId);
		Objects.requireNonNull(direction);
		String to;
		// TO collects the physical ids at the from end of incoming links, and FROM those at the to
		// end of outgoing links. Any other direction value is rejected.
		if(direction == LinkStatusHelpers.RelDirection.TO) {
			to = "to[Derived Requirement].from.physicalid";
		} else if (direction == LinkStatusHelpers.RelDirection.FROM) {
			to = "from[Derived Requirement].to.physicalid";
		} else {
			throw new IllegalArgumentException();
		}
		QueryParams queryParams = QueryParams.getParams().
				setIds(ReqCodeHelpers.asStringList(objectId)).
				setSelectStatements(ReqCodeHelpers.asStringList(to));
		StringList downstream = null;
		try(QueryIterator iterator = queryParams.exec(context)) {
			for (BusinessObjectWithSelect busWithSelect : iterator) {
				// Only one id is queried, so only the first row is used.
				downstream = busWithSelect.getSelectDataList(to);
				break;
			}
		}
		Set<String> result = new HashSet<String>();
		// When no row came back, downstream stays null and an empty set is returned. Duplicate ids
		// collapse into one entry in the HashSet.
		if(Objects.nonNull(downstream)) {
			result.addAll(downstream);
		}
		return result;
	}
}
