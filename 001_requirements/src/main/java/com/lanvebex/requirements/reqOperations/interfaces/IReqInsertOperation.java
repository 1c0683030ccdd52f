package com.lanvebex.requirements.reqOperations.interfaces;

import com.lanvebex.requirements.reqOperations.modelers.insert.ReqInsertParameters;
import com.matrixone.apps.domain.DomainRelationship;

import matrix.db.Context;

/**
 * Represents access to a Requirements Management data modeler operation that
 * inserts an existing object of some specified type.
 */
public interface IReqInsertOperation {
    /**
	 * Insert an existing Requirements management object as per the provided
	 * parameters.
	 */
    DomainRelationship insertExistingObject(Context context, ReqInsertParameters parameters) throws Exception;
}
