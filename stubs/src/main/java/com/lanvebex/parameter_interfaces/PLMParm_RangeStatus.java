// Stand-in for the platform's parameter bound status (com.lanvebex.parameter_interfaces.PLMParm_RangeStatus).
package com.lanvebex.parameter_interfaces;

public enum PLMParm_RangeStatus {
    INCLUSIVE,
    EXCLUSIVE,
    UNDEFINED
}
