// Stand-in for the platform's creation-panel options (com.lanvebex.createcontent.models.ENONewOptions).
package com.lanvebex.createcontent.models;

import java.util.HashMap;
import java.util.Map;

public class ENONewOptions {
    private final Map<String, Object> param;

    public ENONewOptions(Map<String, Object> param) {
        this.param = new HashMap<>(param);
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public Object getParamValue(String key) {
        return param.get(key);
    }
}
