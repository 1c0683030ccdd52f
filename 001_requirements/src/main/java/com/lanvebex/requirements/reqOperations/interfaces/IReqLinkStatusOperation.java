package com.lanvebex.requirements.reqOperations.interfaces;

import com.lanvebex.requirements.reqOperations.modelers.linkstatus.LinkStatusManager;

import java.util.Collection;

import matrix.db.Context;

/**
 * Represents a Requirements Management data modeler operation that allows
 * querying the cover and/or refined-into coverage status of the given
 * Requirement objects
 */
public interface IReqLinkStatusOperation {
    /**
	 * Indicates the direction of cover or refined-into links for which to process
	 * request. Only links of that specific direction, or both direction will be
	 * considered.
	 */
    public enum Direction {
        /**
         * COVERS and REFINED_INTO restrict processing to one link direction, while ALL considers
         * both directions in the same request.
         */
        COVERS,
        REFINED_INTO,
        ALL
    }

    /**
	 * Constructs an instance of a link-status operation on Requirement objects.
	 */
    static IReqLinkStatusOperation create(Context context) {
        // Returns an operation to configure through withDirection before calling process.
        return LinkStatusManager.create(context);
    }

    /**
	 * Set the direction of cover or refined-into links for which to process
	 * request. Only links of that specific direction, or both direction will be
	 * considered.
	 */
    IReqLinkStatusOperation withDirection(Direction direction);

    /**
	 * Process a collection of Requirements unique object ID.
	 */
    LinkStatusResult process(Collection<String> ids) throws Exception;
}
