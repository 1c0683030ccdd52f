// Stand-in for the lifecycle framework's node attribute key/value (AttributeKV).
package com.lanvebex.lifecycle.extensibility;

public class AttributeKV implements IAttributeKV {
    private final String key;
    private final String value;

    public AttributeKV(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }
}
