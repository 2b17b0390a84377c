/*
 * Parses a fixed JSON text and prints values picked out with JsonUtil, where a path of keys such
 * as "product", "version", "major" walks down nested objects. The try-with-resources closes the
 * reader.
 */
package com.solsadex.examples;

import java.io.StringReader;

import com.solsadex.basicee.json.JsonUtil;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

public final class BasiceeExample {

    /**
     * version is itself an object, so major sits three keys deep: product, version, major.
     */
    private static final String DOCUMENT = """
        {"product": {"name": "Solsadex", "version": {"major": 1, "minor": 0}},
         "price": 12.5, "released": true, "tags": ["logging", "html", "json"]}
        """;

    public static void main(final String[] args) {
        try (JsonReader reader = Json.createReader(new StringReader(DOCUMENT))) {
            final JsonObject json = reader.readObject();
            System.out.println("product.name = " + JsonUtil.getString(json, "product", "name"));
            System.out.println("product.version.major = " + JsonUtil.getInt(json, "product", "version", "major"));
            System.out.println("price = " + JsonUtil.getDouble(json, "price"));
            System.out.println("released = " + JsonUtil.toBoolean(json, "released", false));
            // The string array is joined into "logging, html, json".
            System.out.println("tags = " + String.join(", ", JsonUtil.toStringArray(json, "tags")));
        }
    }

    private BasiceeExample() {
    }
}
