package com.lanvebex.requirements.expand;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Base { name -&gt; value } pair holder.
 **/
abstract class ReqNodeAttributes {

    public String getPhysicalId() {
        return this.physicalId;
    }

    public String getType() {
        return type;
    }

    /**
     * Gets the string value of the requested attribute.
     *
     * @param name Attribute name.
     * @return The attribute value, if available.
     **/
    public abstract Optional<String> getStringValue(String name);

    /**
     * Gets the string list value of the requested attribute.
     *
     * @param name Attribute name.
     * @return The attribute value, if available.
     **/
    public abstract Optional<List<String>> getStringListValue(String name);

    // A valid entity node must have a physicalId
    protected ReqNodeAttributes(String physicalId, String type) {
        // Null values are rejected with NullPointerException and empty values with
        // IllegalArgumentException, so every node has a usable id and type.
        Objects.requireNonNull(physicalId);
        Objects.requireNonNull(type);
        if (physicalId.isEmpty() || type.isEmpty()) {
            // Should not happen
            throw new IllegalArgumentException();
        }
        this.physicalId = physicalId;
        this.type = type;
    }

    private final String physicalId;
    private final String type;
}
