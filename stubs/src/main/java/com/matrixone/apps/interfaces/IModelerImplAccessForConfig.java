// Stand-in for the platform's modeler-implementation access (com.matrixone.apps.interfaces.IModelerImplAccessForConfig).
package com.matrixone.apps.interfaces;

import com.lanvebex.platform.model.CommonWebException;

import matrix.db.Context;

public interface IModelerImplAccessForConfig {
    boolean isSupportingFromType(Context context, String type) throws CommonWebException;

    <T> T getModelerImplementationFromType(Context context, String type, Class<T> iInterface)
            throws CommonWebException;
}
