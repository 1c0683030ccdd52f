/*
 * Five named constants, Private, InWork, Frozen, Release, Obsolete, whose ordinals follow this
 * declaration order.
 */
package com.lanvebex.requirements;

public enum ReqBusMaturity {
	Private,
	InWork,
	Frozen,
	Release,
	Obsolete
}
