package com.lanvebex.requirements.reqOperations.interfaces;

import com.lanvebex.requirements.reqOperations.modelers.reparent.ReparentManager;
import com.matrixone.apps.domain.DomainObject;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Represents a data modeler operation that moves or copies a set of input
 * relationships to a new parent branch.
 */
public interface IReqReparentOperation {
	public enum Mode {
		MOVE, COPY
	}

	/**
	 * The requirement passed here is the object the reparent operation works on; both factory
	 * overloads hand off to ReparentManager.
	 */
	static IReqReparentOperation create(Context context, DomainObject requirement) throws MatrixException {
		return ReparentManager.create(context, requirement);
	}

	static IReqReparentOperation create(Context context, String requirementId) throws MatrixException {
		return ReparentManager.create(context, requirementId);
	}

	IReqReparentOperation withMode(Mode mode);

	/**
	 * Accepts any TreeLocation built by the TreeLocations factories and may throw MatrixException
	 * while resolving it.
	 */
	IReqReparentOperation withDestination(TreeLocations.TreeLocation loc) throws MatrixException;

	ReparentResult process(List<String> relIds) throws ReqTreeOrderException, MatrixException, Exception;
}
