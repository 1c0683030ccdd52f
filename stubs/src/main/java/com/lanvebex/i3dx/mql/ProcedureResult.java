// Stand-in for the platform's result of an MQL procedure, one entry per step (com.lanvebex.i3dx.mql.ProcedureResult).
package com.lanvebex.i3dx.mql;

import java.util.ArrayList;

public class ProcedureResult extends ArrayList<MQLResult> {
}
