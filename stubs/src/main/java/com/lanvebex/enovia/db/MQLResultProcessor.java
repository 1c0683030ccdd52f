// Stand-in for the platform's streamed MQL result consumer (com.lanvebex.enovia.db.MQLResultProcessor).
package com.lanvebex.enovia.db;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface MQLResultProcessor {

    /** Receives the next chunk of the command's output; false stops the stream. */
    boolean processChunk(Context context, byte[] data) throws MatrixException;
}
