// Stand-in for the platform's MQL procedure services (com.lanvebex.i3dx.mql.MQLServices): the "autoname" procedure, a counter per type.
package com.lanvebex.i3dx.mql;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

public class MQLServices {

    private static final Map<String, Integer> LAST_NUMBER = new HashMap<>();

    public MQLServices(Context context) {
    }

    /** Runs the procedure; its one step answers a JSON result or an error. */
    public ProcedureResult execute(ProcId procedure, Map<String, Object> params, short mode) {
        ProcedureResult result = new ProcedureResult();
        if (!"autoname".equals(procedure.name)) {
            result.add(new MQLResult(null, "Procedure '" + procedure + "' does not exist"));
            return result;
        }
        String type = (String) params.get("type");
        int next;
        synchronized (LAST_NUMBER) {
            next = LAST_NUMBER.merge(type, 1, Integer::sum);
        }
        result.add(new MQLResult("{\"suffix\":[" + next + "]}", null));
        return result;
    }
}
