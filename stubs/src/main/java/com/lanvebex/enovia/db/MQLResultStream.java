// Stand-in for the platform's streamed MQL command (com.lanvebex.enovia.db.MQLResultStream).
package com.lanvebex.enovia.db;

import com.matrixone.apps.domain.util.MqlUtil;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Runs an MQL command through MqlUtil and hands its output to the processor in chunks. When the
 * command names a record separator, every record is ended by it, as a stream of records is.
 */
public class MQLResultStream {

    private static final int CHUNK = 8192;
    private static final Pattern SEPARATOR = Pattern.compile("recordseparator\\s+\\$(\\d+)");

    /** Runs the command with its $N arguments; the two flags are not used. */
    public static void runCommand(Context context, MQLResultProcessor processor, boolean unusedA, boolean unusedB,
            String command, String[] args) throws MatrixException {
        String output = MqlUtil.mqlCommand(context, command, args);
        Matcher matcher = SEPARATOR.matcher(command);
        if (matcher.find() && !output.isEmpty()) {
            String separator = args[Integer.parseInt(matcher.group(1)) - 1];
            if (!output.endsWith(separator)) {
                output += separator;
            }
        }
        // chunks are cut between characters and encoded as the processor's new String(byte[]) decodes them
        for (int from = 0; from < output.length(); ) {
            int to = Math.min(output.length(), from + CHUNK);
            if (to < output.length() && Character.isHighSurrogate(output.charAt(to - 1))) {
                to--;
            }
            if (!processor.processChunk(context, output.substring(from, to).getBytes(Charset.defaultCharset()))) {
                return;
            }
            from = to;
        }
    }
}
