// Stand-in for the platform's knowledge type (com.lanvebex.knowledge_itfs.IKweType).
package com.lanvebex.knowledge_itfs;

import matrix.db.Context;

public interface IKweType {

    String getName();

    String getNLSName(Context context);

    boolean isaKindOf(String typeName);

    IKweValue createValue(Context context, Object initialValue);
}
