// Stand-in for the platform's result of one MQL procedure step (com.lanvebex.i3dx.mql.MQLResult).
package com.lanvebex.i3dx.mql;

public class MQLResult {

    private final String result;
    private final String error;

    public MQLResult(String result, String error) {
        this.result = result;
        this.error = error;
    }

    /** Null when the step succeeded. */
    public String getError() {
        return error;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        if (error != null) {
            return "error: " + error;
        }
        return result;
    }
}
