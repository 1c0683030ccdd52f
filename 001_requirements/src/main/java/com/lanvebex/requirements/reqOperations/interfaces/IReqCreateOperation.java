package com.lanvebex.requirements.reqOperations.interfaces;

import com.lanvebex.requirements.reqOperations.modelers.create.ReqCreateParameters;
import com.matrixone.apps.domain.DomainObject;

import matrix.db.Context;

/**
 * Represents access to a Requirements Management data modeler operation that
 * creates a new object of some specified type.
 */
public interface IReqCreateOperation {
    /**
	 * Create a new Requirements management object as per the provided parameters.
	 */
    DomainObject createNewObject(Context context, ReqCreateParameters parameters) throws Exception;
}
