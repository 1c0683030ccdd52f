// Stand-in for the platform's versioning services (com.lanvebex.enovia.versioning.interfaces.IVersioningServices).
package com.lanvebex.enovia.versioning.interfaces;

import com.lanvebex.enovia.versioning.util.ENOVersioningSemanticRelationType;
import com.lanvebex.enovia.versioning.util.ENOVersioningVersion;

import java.util.Collection;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IVersioningServices {

    /** Bit of the addVersions mask asking to copy the files of the object. */
    int MASK_COPY_FILES = 64;

    IRequestAddVersion newRequestAddVersion(String pid, String newRevision, Map<String, ENOVersioningSemanticRelationType> semantics);

    void addVersions(Context context, String newName, int mask, Map<String, IRequestAddVersion> requests) throws MatrixException;

    Collection<ENOVersioningVersion> getGraph(Context context, String pid) throws MatrixException;
}
