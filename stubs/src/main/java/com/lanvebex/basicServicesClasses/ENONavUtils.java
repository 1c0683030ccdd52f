// Stand-in for the platform's navigation constants (com.lanvebex.basicServicesClasses.ENONavUtils).
package com.lanvebex.basicServicesClasses;

public class ENONavUtils {

    public enum ElementType {
        BUSINESSOBJECT
    }
}
