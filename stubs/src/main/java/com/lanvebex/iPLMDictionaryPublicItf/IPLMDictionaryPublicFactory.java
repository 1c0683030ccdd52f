// Stand-in for the platform's attribute dictionary access (com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory).
package com.lanvebex.iPLMDictionaryPublicItf;

import matrix.db.Schema;

public class IPLMDictionaryPublicFactory {

    /** The dictionary is the schema data. */
    public Schema getDictionary() {
        return Schema.get();
    }
}
