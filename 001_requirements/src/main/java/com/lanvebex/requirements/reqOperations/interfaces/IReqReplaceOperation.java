package com.lanvebex.requirements.reqOperations.interfaces;

import com.lanvebex.requirements.reqOperations.modelers.replace.ReplaceManager;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Represents a Requirements Management data modeler operation that allows
 * replacing an object with another existing object. There are 2 modes to
 * choose the replacing object:
 * <ul>
 * <li>selecting the latest revision of that existing object,
 * <li>creating a new revision of that existing object, and using that new.
 * </ul>
 */
public interface IReqReplaceOperation {
	/**
	 * NEW_REVISION creates a new revision of the existing object and uses it, while
	 * LATEST_REVISION selects its latest revision.
	 */
	public enum Mode {
		NEW_REVISION, LATEST_REVISION;
	}

	static IReqReplaceOperation create(Context context) throws MatrixException {
		return ReplaceManager.create(context);
	}

	IReqReplaceOperation withMode(Mode mode);

	/**
	 * Processes a single relationship id, unlike the detach and link-status operations, which take
	 * a collection.
	 */
	ReplaceResult process(String relId) throws MatrixException, Exception;
}
