// Stand-in for the platform's completion procedure base (com.lanvebex.i3dx.completion.procedure.CompletionJava).
package com.lanvebex.i3dx.completion.procedure;

import java.util.List;

import matrix.db.Context;

public interface CompletionJava {

    /** Answers the completion candidates for the input ids. */
    List<String> main(Context context, List<String> input, List<String> param) throws Exception;
}
