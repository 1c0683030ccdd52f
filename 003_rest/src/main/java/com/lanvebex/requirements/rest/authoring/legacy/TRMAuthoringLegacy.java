/*
 * Declares an empty public class with no fields or methods.
 */
package com.lanvebex.requirements.rest.authoring.legacy;

public class TRMAuthoringLegacy {}
