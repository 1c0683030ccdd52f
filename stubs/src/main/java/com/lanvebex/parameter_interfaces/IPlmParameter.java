// Stand-in for the platform's parameter (com.lanvebex.parameter_interfaces.IPlmParameter).
package com.lanvebex.parameter_interfaces;

import com.lanvebex.knowledge_itfs.IKweType;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPlmParameter {

    enum PLMParm_ValuationType {
        SIMPLE,
        MULTI
    }

    IKweType getDimension(Context context) throws MatrixException;

    /** null when the parameter shows no unit. */
    IKweType getDisplayUnit(Context context) throws MatrixException;

    PLMParm_ValuationType getValuationType(Context context) throws MatrixException;

    PLMParm_RangeStatus getMinStatus(Context context) throws MatrixException;

    PLMParm_RangeStatus getMaxStatus(Context context) throws MatrixException;

    void delete(Context context) throws MatrixException;
}
