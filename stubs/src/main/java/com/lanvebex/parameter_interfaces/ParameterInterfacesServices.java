// Stand-in for the platform's parameter services (com.lanvebex.parameter_interfaces.ParameterInterfacesServices).
package com.lanvebex.parameter_interfaces;

import com.lanvebex.knowledge_itfs.IKweList;
import com.lanvebex.knowledge_itfs.IKweType;
import com.lanvebex.knowledge_itfs.IKweValue;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import java.util.Arrays;
import java.util.List;

import matrix.db.Context;
import matrix.db.Store;
import matrix.util.MatrixException;

/**
 * A parameter is a business object in the store; its definition is read from its attributes
 * (those its type lacks take their defaults: a simple string parameter without unit or bounds).
 */
public class ParameterInterfacesServices {

    public static final String DIMENSION = "Parameter Dimension";   // e.g. LengthParameter, StringParameter
    public static final String UNIT = "Parameter Unit";             // display unit, "" for none
    public static final String VALUATION = "Parameter Valuation";   // SIMPLE or MULTI
    public static final String VALUE = "Parameter Value";
    public static final String VALUES = "Parameter Values";         // authorized (SIMPLE) or held (MULTI) values, multi-valued
    public static final String MIN = "Parameter Min Value";
    public static final String MIN_STATUS = "Parameter Min Status"; // INCLUSIVE, EXCLUSIVE or UNDEFINED
    public static final String MAX = "Parameter Max Value";
    public static final String MAX_STATUS = "Parameter Max Status";

    /** The parameter stored as the object of this id (object or physical id). */
    public static IPlmParameter getParameterById(Context context, String id) throws MatrixException {
        return new StoredParameter(Store.get().requireObj(id));
    }

    /** A parameter and its display view, read from the attributes of its object. */
    private static final class StoredParameter implements IPlmParameter, IPlmParameterDisplay {
        private final Store.Obj parameterObject;

        private StoredParameter(Store.Obj parameterObject) {
            this.parameterObject = parameterObject;
        }

        private String read(String attribute, String fallback) {
            String value = parameterObject.attribute(attribute);
            if (value == null || value.isEmpty()) {
                return fallback;
            }
            return value;
        }

        private List<String> list() {
            String values = read(VALUES, "");
            if (values.isEmpty()) {
                return List.of();
            }
            return Arrays.asList(values.split(Store.MULTI));
        }

        public IKweType getDimension(Context context) {
            return new KweInterfacesServices.KweType(read(DIMENSION, "StringParameter"));
        }

        public IKweType getDisplayUnit(Context context) {
            String unit = read(UNIT, "");
            if (unit.isEmpty()) {
                return null;
            }
            return new KweInterfacesServices.KweType(unit);
        }

        public PLMParm_ValuationType getValuationType(Context context) {
            return PLMParm_ValuationType.valueOf(read(VALUATION, "SIMPLE"));
        }

        public PLMParm_RangeStatus getMinStatus(Context context) {
            return PLMParm_RangeStatus.valueOf(read(MIN_STATUS, "UNDEFINED"));
        }

        public PLMParm_RangeStatus getMaxStatus(Context context) {
            return PLMParm_RangeStatus.valueOf(read(MAX_STATUS, "UNDEFINED"));
        }

        public IKweValue getValueForDisplay(Context context) {
            return new KweInterfacesServices.KweValue(read(VALUE, ""));
        }

        public IKweList getAuthorizedValuesForDisplay(Context context) {
            return KweInterfacesServices.KweList.of(list());
        }

        public IKweList getMultiValuesForDisplay(Context context) {
            return KweInterfacesServices.KweList.of(list());
        }

        public double getMinValueForDisplay(Context context) {
            return Double.parseDouble(read(MIN, "0"));
        }

        public double getMaxValueForDisplay(Context context) {
            return Double.parseDouble(read(MAX, "0"));
        }

        /** Deletes the parameter object and its connections. */
        public void delete(Context context) throws MatrixException {
            Store.get().delete(context, parameterObject);
        }
    }
}
