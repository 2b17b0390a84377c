/*
 * Checks JsonUtil's readers against one JSON object. Nested values are reached by a sequence of
 * keys, values are converted between types, and missing, null or mistyped entries give null or
 * no-number results. Dates with Z and number or string arrays are checked too.
 */
package com.solsadex.basicee.json;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.math.BigInteger;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class JsonUtilTest {

    private static final JsonObject DOC = Json.createReader(new StringReader("""
        {"a": {"b": {"c": "deep"}}, "n": 2.7, "s": "12", "t": true, "nul": null, "big": 1E+3,
         "nums": [7, 3000000000, 1.5, "x"], "strs": ["a", 1], "1": {"k": 1}, "2": {"k": 2}, "4": {"k": 4}}
        """)).readObject();

    @Test
    void accessorsReadNestedValuesAndNoValues() {
        assertEquals("deep", JsonUtil.getString(DOC, "a", "b", "c"));
        assertNull(JsonUtil.getString(DOC, "nul"));
        // 1E+3 is written as "1000"; the default "d" is used only for a missing key.
        assertEquals("1000", JsonUtil.toString(DOC, "big", "d"));
        assertEquals("d", JsonUtil.toString(DOC, "missing", "d"));
        // 2.7 gives 2, dropping the fraction, and the string "12" is parsed.
        assertEquals(2, JsonUtil.getInt(DOC, "n"));
        assertEquals(12, JsonUtil.getInt(DOC, "s"));
        assertEquals(Long.MIN_VALUE, JsonUtil.getLong(DOC, "missing"));
        // A boolean is not a number, so the result is the no-number value.
        assertEquals(Double.MIN_VALUE, JsonUtil.getDouble(DOC, "t"));
        assertEquals(BigInteger.valueOf(2), JsonUtil.getBigInteger(DOC, "n"));
        assertTrue(JsonUtil.toBoolean(DOC, "t", false));
        assertTrue(JsonUtil.toBoolean(DOC, "s", true));
        assertTrue(JsonUtil.isNull(DOC, "nul"));
        // A path through a missing key gives null or no-number instead of throwing.
        assertNull(JsonUtil.getString(DOC, "x", "b", "c"));
        assertEquals(Long.MIN_VALUE, JsonUtil.getLong(DOC, "a", "x", "c"));
    }

    @Test
    void dateWithZIsReadAsUtcWhateverTheServerZone() {
        final TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so it is set for the check and restored in finally. Z must
        // give UTC, so one day after the epoch is 86,400,000 ms.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            assertEquals(86_400_000L, JsonUtil.toDate("1970-01-02T00:00:00Z").getTime());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void arraysAndListsKeepPositions() {
        // Values keep their positions. 7 fits an Integer, 3000000000 is too large and becomes a
        // Long, 1.5 is a BigDecimal, and "x" becomes null.
        assertArrayEquals(new Number[] {7, 3000000000L, new java.math.BigDecimal("1.5"), null}, JsonUtil.toNumberArray(DOC, "nums"));
        assertArrayEquals(new String[] {"a", null}, JsonUtil.toStringArray(DOC, "strs"));
        assertEquals(2, JsonUtil.getList(DOC).size());
        // A single integral value is returned as a BigInteger.
        assertEquals(BigInteger.valueOf(5), JsonUtil.toObject(Json.createValue(5)));
    }
}
