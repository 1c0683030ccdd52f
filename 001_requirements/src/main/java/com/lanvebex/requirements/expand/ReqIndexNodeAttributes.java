/*
 * Wraps one JSON object from the index expand response, taking the node's physical id from
 * "resourceid" and its type from "type", and answers each attribute lookup by reading the stored
 * object again, so missing keys come back as empty Optionals.
 */
package com.lanvebex.requirements.expand;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Node attributes read from an index result. Read-only.
 **/
class ReqIndexNodeAttributes extends  ReqNodeAttributes {

    public ReqIndexNodeAttributes(JsonObject attributes) {
        // The single-argument getString throws if either key is absent or not a JSON string.
        super(attributes.getString("resourceid"), attributes.getString("type"));
        indexAttributes = attributes;
    }

    @Override
    public Optional<String> getStringValue(String name) {
        // A missing or non-string value returns the null default, which becomes an empty Optional.
        return Optional.ofNullable(indexAttributes.getString(name, null));
    }

    @Override
    public Optional<List<String>> getStringListValue(String name) {
        final JsonArray value = indexAttributes.getJsonArray(name);
        if (Objects.isNull(value)) {
            return Optional.empty();
        } else {
            final List<String> strings = new ArrayList<>();

            for (final var string : value) {
                // Every array element must be a JSON string, or this cast throws
                // ClassCastException.
                strings.add(((JsonString) string).getString());
            }
            return Optional.of(strings);
        }
    }

    private final JsonObject indexAttributes;
}
