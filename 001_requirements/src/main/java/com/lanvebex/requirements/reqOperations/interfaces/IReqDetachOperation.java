package com.lanvebex.requirements.reqOperations.interfaces;

import com.lanvebex.requirements.reqOperations.modelers.detach.DetachManager;

import java.util.Collection;

import matrix.db.Context;

/**
 * Represents a Requirements Management data modeler operation that allows
 * detaching an object from its parent branch
 */
public interface IReqDetachOperation {
    /**
	 * Constructs an instance of an input relationship detaching operation
	 */
    static IReqDetachOperation create(Context context) {
        // Construction is delegated to DetachManager, so callers depend only on this interface and
        // never on the manager class itself.
        return DetachManager.create(context);
    }

    /**
	 * Process a collection of input relationship IDs.
	 */
    DetachResult process(Collection<String> relIds) throws Exception;
}
