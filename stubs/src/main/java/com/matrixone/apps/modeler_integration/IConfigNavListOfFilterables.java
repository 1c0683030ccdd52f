// Stand-in for the platform's list of configuration filterables (com.matrixone.apps.modeler_integration.IConfigNavListOfFilterables).
package com.matrixone.apps.modeler_integration;

import java.util.List;

public interface IConfigNavListOfFilterables {
    /** The connection ids as they were given, in order (used by the configured operations). */
    List<String> getIds();
}
