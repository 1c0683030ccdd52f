// Stand-in for the platform's knowledge dictionary (com.lanvebex.knowledge_itfs.IKweDictionary).
package com.lanvebex.knowledge_itfs;

import matrix.db.Context;

public interface IKweDictionary {

    IKweType findType(Context context, String typeName);
}
