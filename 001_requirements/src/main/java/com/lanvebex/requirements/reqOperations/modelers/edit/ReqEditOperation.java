/*
 * Writes the given attribute values to an existing object, addressed by its physical id, and
 * returns that same object. When the context carries a non-empty "Change Id", it also logs an
 * Update event for the object inside a user fact.
 */
package com.lanvebex.requirements.reqOperations.modelers.edit;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;
import com.lanvebex.requirements.reqOperations.ReqAttributesHelpers;
import com.lanvebex.requirements.reqOperations.interfaces.IReqEditOperation;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.framework.ui.UIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This class implements the modification of object attributes.
 *
 */
public final class ReqEditOperation implements IReqEditOperation {

    @Override
    public DomainObject editObject(Context context, ReqEditParameters parameters) throws Exception {
        Objects.requireNonNull(context);
        Objects.requireNonNull(parameters);

        List<Object> listModifiedAttributes = parameters.getModifiedAttributes();
        DomainObject obj = parameters.getObjectToEdit();
        // Attributes are written before any logging, so a logged Update event always follows the
        // attribute change.
        ReqAttributesHelpers.setAttributes(context, obj.getPhysicalId(context), listModifiedAttributes);
        // Unlike creation, this path does not set a change action context first.
        if ( UIUtil.isNotNullAndNotEmpty( context.getCustomData( "Change Id"))) {
            try {
                String userfactID = LWCServices.beginUserfact(context, "MODIFY", "");
                try {
                    List<LWCEvent> lwcEvents = new ArrayList<>(1);

                    // If beginUserfact returns null, an empty event list is logged.
                    if (userfactID != null) {
                        lwcEvents.add(new LWCEvent(obj.getInfo(context, "physicalid"), false, "Update", ""));
                    }

                    LWCServices.logEvents(context, lwcEvents);
                } finally {
                    // A begun user fact is ended even when logging throws; the error is only
                    // printed, so the edit still succeeds.
                    LWCServices.endUserfact(context);
                }
            } catch (MatrixException e) {
                // The catch also covers a failure in beginUserfact itself, so any MatrixException
                // from logging leaves the edit in place.
                e.printStackTrace();
            }
        }

        return obj;
    }
}
