// Stand-in for the platform's configured-operation results (com.matrixone.apps.interfaces.ICfgOperationImplementer).
package com.matrixone.apps.interfaces;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface ICfgOperationImplementer {

    enum ConfiguredOperationStatus {
        /** The instance is not configured: the caller makes the physical change itself. */
        NEED_PHYSICAL_OP
    }

    class ConfiguredOperationResult {
        public ConfiguredOperationStatus instanceStatus;

        public ConfiguredOperationResult(ConfiguredOperationStatus instanceStatus) {
            this.instanceStatus = instanceStatus;
        }
    }

    class ConfiguredOperationGlobalResult {
        /** Keyed by the connection ids given to the operation. */
        public Map<String, ConfiguredOperationResult> results = new LinkedHashMap<>();

        public ConfiguredOperationGlobalResult(List<String> ids, ConfiguredOperationStatus status) {
            for (String id : ids) {
                results.put(id, new ConfiguredOperationResult(status));
            }
        }
    }
}
