/*
 * Declares per-context getters and setters for coverage-link behaviour. Legacy link logic and
 * extended authoring for leaders each have a setter and a getter, while non-valid link deletion
 * can only be read; every method may throw MatrixException.
 */
package com.lanvebex.requirements;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IReqCoverageLinkSettingsProvider {

    void setLegacyCoverageLinkLogic(Context pContext, boolean pValue) throws MatrixException;

    boolean isLegacyCoverageLinkLogic(Context pContext) throws MatrixException;

    void setExtendedAuthoringForLeaders(Context pContext, boolean pValue) throws MatrixException;

    boolean isExtendedAuthoringForLeaders(Context pContext) throws MatrixException;


    boolean isAllowNonValidLinkDeletion(Context pContext) throws MatrixException;

}
