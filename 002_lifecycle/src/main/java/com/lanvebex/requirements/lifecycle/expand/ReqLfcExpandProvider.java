/*
 * Serves as the expand provider entry point: it chooses a database or an index expand from the
 * options and passes the call through to it.
 */
package com.lanvebex.requirements.lifecycle.expand;

import com.lanvebex.lifecycle.extensibility.ExpandOption;
import com.lanvebex.lifecycle.extensibility.ExpandOptionValue;
import com.lanvebex.lifecycle.extensibility.ExpandOptions;
import com.lanvebex.lifecycle.extensibility.ExpandResult;
import com.lanvebex.lifecycle.extensibility.IAttributeSelect;
import com.lanvebex.lifecycle.extensibility.IExpandProvider;

import java.util.List;
import java.util.Optional;

import matrix.db.Context;

/**
 * IExpandProvider implementation for Requirements Management lifecycle operations.
 *
 */
public class ReqLfcExpandProvider implements IExpandProvider {
    /**
     * Expand lifecycle data from authoring or index environments.
     *
     */
    @Override
    public ExpandResult expand(Context context,
                               List<String> rootPids,
                               ExpandOptions expandOptions,
                               IAttributeSelect select,
                               List<ExpandOptionValue> customOptions) {

        // Authoring mode reads the database through ReqLfcDbExpand, and otherwise
        // ReqLfcIndexExpand handles the request. A new expander is made on each call, and
        // customOptions is not passed on.
        if(expandOptions.isAuthoringMode)
            return ReqLfcDbExpand.create().expand(context, rootPids, expandOptions,select);
        else
            return ReqLfcIndexExpand.create().expand(context, rootPids, expandOptions,select);
    }

    @Override
    public Optional<List<ExpandOption>> getCustomOptions() {
        // No custom options are offered.
        return Optional.empty();
    }
}
