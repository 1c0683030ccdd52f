// Stand-in for the lifecycle framework's node attribute key/value (IAttributeKV).
package com.lanvebex.lifecycle.extensibility;

public interface IAttributeKV {
    String getKey();

    String getValue();
}
