package com.lanvebex.requirements.reqOperations.interfaces;

import com.lanvebex.requirements.reqOperations.modelers.edit.ReqEditParameters;
import com.matrixone.apps.domain.DomainObject;

import matrix.db.Context;

/**
 * Represents access to a Requirements Management data modeler operation that
 * allows editing of an object of some specified type. See
 * {@link ReqEditParameters} to specify the target object and fields to edit.
 */
public interface IReqEditOperation {
    /**
	 * Edit a Requirements management object as per the provided parameters.
	 */
    DomainObject editObject(Context context, ReqEditParameters parameters) throws Exception;
}
