// Stand-in for the platform's knowledge value (com.lanvebex.knowledge_itfs.IKweValue).
package com.lanvebex.knowledge_itfs;

public interface IKweValue {

    boolean isNull();

    String asString();

    /** The value itself: a String, or an IKweList for a value of type List. */
    Object instanceValue();
}
