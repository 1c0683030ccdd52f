// Stand-in for the platform's knowledge list (com.lanvebex.knowledge_itfs.IKweList).
package com.lanvebex.knowledge_itfs;

/** A list indexed from 1. */
public interface IKweList {

    int GetSize();

    IKweValue GetItem(int index);
}
