// Stand-in for the platform's parameter display view (com.lanvebex.parameter_interfaces.IPlmParameterDisplay).
package com.lanvebex.parameter_interfaces;

import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweValue;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPlmParameterDisplay {

    IKweValue getValueForDisplay(Context context) throws MatrixException;

    IKweList getAuthorizedValuesForDisplay(Context context) throws MatrixException;

    IKweList getMultiValuesForDisplay(Context context) throws MatrixException;

    double getMinValueForDisplay(Context context) throws MatrixException;

    double getMaxValueForDisplay(Context context) throws MatrixException;
}
