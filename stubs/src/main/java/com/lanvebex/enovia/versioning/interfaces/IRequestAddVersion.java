// Stand-in for the platform's request to add a version (com.lanvebex.enovia.versioning.interfaces.IRequestAddVersion).
package com.lanvebex.enovia.versioning.interfaces;

public interface IRequestAddVersion {

    /** The id of the version made; null until the request ran through addVersions. */
    String getNewVersionId();
}
