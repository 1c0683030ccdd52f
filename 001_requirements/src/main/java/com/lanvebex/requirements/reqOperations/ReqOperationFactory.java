/*
 * Returns a new insert, create or edit operation object on each call, typed as its interface. The
 * factory keeps no state, so calls are independent.
 */
package com.lanvebex.requirements.reqOperations;

import com.lanvebex.requirements.reqOperations.interfaces.IReqCreateOperation;
import com.lanvebex.requirements.reqOperations.interfaces.IReqEditOperation;
import com.lanvebex.requirements.reqOperations.interfaces.IReqInsertOperation;
import com.lanvebex.requirements.reqOperations.modelers.create.ReqCreateOperation;
import com.lanvebex.requirements.reqOperations.modelers.edit.ReqEditOperation;
import com.lanvebex.requirements.reqOperations.modelers.insert.ReqInsertOperation;

/**
 * Factory used to obtain operation object
 */
public class ReqOperationFactory {

	/**
	 * @return {@link IReqInsertOperation}
	 */
	public IReqInsertOperation getInsertModeler() {
		// Each call builds a new instance, so two callers never share one modeler.
		return new ReqInsertOperation();
	}

	/**
	 * @return {@link IReqCreateOperation}
	 */
	public IReqCreateOperation getCreateModeler() {
		return new ReqCreateOperation();
	}

	/**
	 * @return {@link IReqEditOperation}
	 */
	public IReqEditOperation getEditModeler() {
		return new ReqEditOperation();
	}

}
