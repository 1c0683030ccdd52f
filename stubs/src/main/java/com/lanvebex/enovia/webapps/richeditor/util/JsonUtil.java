// Stand-in for the platform's JSON helpers (com.lanvebex.enovia.webapps.richeditor.util.JsonUtil).
package com.lanvebex.enovia.webapps.richeditor.util;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;

public final class JsonUtil {
    private JsonUtil() {
    }

    /** A JSON value for a Java value: JSON values as they are, null as JSON null, others as strings. */
    public static JsonValue getJsonVal(Object value) {
        if (value == null) {
            return JsonValue.NULL;
        }
        if (value instanceof JsonValue) {
            return (JsonValue) value;
        }
        return Json.createValue(value.toString());
    }

    /** Parses a JSON object text. */
    public static JsonObject buildJsonObj(String text) {
        try (JsonReader reader = Json.createReader(new StringReader(text))) {
            return reader.readObject();
        }
    }
}
