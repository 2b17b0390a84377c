/*
 * Reads typed values out of jakarta.json object trees, converting leniently and giving null or a
 * sentinel where a key is absent or a type does not fit. getString, getBigDecimal, getBigInteger,
 * getLong, getInt and getDouble each split a name path: the leading names are walked through
 * getJsonObject, and the last name is read by a private converter that switches on the value's
 * JSON type. The long, int and double readers use MIN_VALUE sentinels instead of null. Other
 * helpers map objects to caller types through factory functions, collect numbered children, build
 * String and Number arrays, and parse UTC timestamps.
 */
package com.solsadex.basicee.json;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.basic.misc.NumberUtil;

import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * This is a utility class for the jakarta.json package.
 */
public class JsonUtil {

  /**
   * Shared by every call; only toDate writes to it, when a timestamp cannot be parsed.
   */
  private static final LoggerIF LOGGER = Logger.getLogger(JsonUtil.class);

  /**
   * Any value that is not an object, including JSON null, strings, numbers and arrays, yields
   * null, so callers can chain without an instanceof check.
   */
  public static JsonObject asJsonObject(JsonValue jsonValue) {
    return jsonValue instanceof JsonObject ? (JsonObject) jsonValue : null;
  }

  /**
   * The factory runs only when the object is present and not a JSON null; otherwise null is
   * returned and create is never called.
   */
  public static <T> T asType(JsonObject jsonObject, Function<JsonObject, T> create) {
    return isNull(jsonObject) ? null : create.apply(jsonObject);
  }

  /**
   * An absent tag or a JSON null under it yields null; otherwise the nested object under tag goes
   * to create. jsonObject itself must not be null, because isNull(jsonObject, tag) calls
   * containsKey on it.
   */
  public static <T> T asType(String tag, JsonObject jsonObject, Function<JsonObject, T> create) {
    return isNull(jsonObject, tag) ? null : create.apply(jsonObject.getJsonObject(tag));
  }

  public static <T> List<T> asTypeList(String tag, JsonObject jsonObject,
      Function<JsonObject, T> create) {
    // Returns null rather than an empty list when the tag is absent or null. Each element passes
    // through asJsonObject first, so a non-object element reaches create as null; element order is
    // kept.
    return isNull(jsonObject, tag) ? null
        : jsonObject.getJsonArray(tag).stream()
            .map(JsonUtil::asJsonObject)
            .map(create::apply)
            .collect(Collectors.toList());
  }
  
  /**
   * Walks the names in order, one nested level per name; with no names the input object itself is
   * returned, and a missing level gives null.
   */
  public static JsonObject getJsonObject(JsonObject jsonObject, String... names) {
    JsonObject result = jsonObject;
    for (String name : names) {
      // Once a level is missing, result stays null for the remaining names instead of throwing;
      // for example names "a","b" on {"a":{}} end as null after "b".
      result = result == null ? null : result.getJsonObject(name);
    }
    return result;
  }

  public static boolean isNull(JsonObject jsonObject) {
    // Treats a Java null reference and a JSON null the same way, as absent.
    return jsonObject == null || jsonObject.getValueType() == JsonValue.ValueType.NULL;
  }
  
  public static boolean isNull(JsonObject jsonObject, String name) {
    // containsKey is checked first because JsonObject.isNull throws NullPointerException for a
    // name with no mapping; jsonObject itself must not be null.
    return !jsonObject.containsKey(name) || jsonObject.isNull(name);
  }
  
  /**
   * defaultValue applies only to an absent key; a key present with JSON null gives null. Numbers
   * go through toPlainString, so 1E+3 comes back as "1000" and not in exponent form. Arrays and
   * objects come back as their JSON text.
   */
  public static String toString(JsonObject parentObject, String name, String defaultValue) {
    final String result;
    if (parentObject.containsKey(name)) {
      final JsonValue jv = parentObject.get(name);
      switch (jv.getValueType()) {
        case NULL:
          result = null;
          break;
        case STRING:
          result = ((JsonString) jv).getString();
          break;
        case NUMBER:
          result = ((JsonNumber) jv).bigDecimalValue().toPlainString();
          break;
        case FALSE:
          result = Boolean.toString(false);
          break;
        case TRUE:
          result = Boolean.toString(true);
          break;
        case ARRAY:
        case OBJECT:
        default:
          result = jv.toString();
          break;
      }
    } else {
      result = defaultValue;
    }
    return result;
  }
  
  /**
   * Only the literals true and false are recognised; the string "true", the number 1, JSON null
   * and an absent key all give defaultValue.
   */
  public static boolean toBoolean(JsonObject parentObject, String name, boolean defaultValue) {
    final boolean result;
    if (parentObject.containsKey(name)) {
      final JsonValue jv = parentObject.get(name);
      switch (jv.getValueType()) {
        case FALSE:
          result = false;
          break;
        case TRUE:
          result = true;
          break;
        case NULL:
        case STRING:
        case NUMBER:
        case ARRAY:
        case OBJECT:
        default:
          result = defaultValue;
          break;
      }
    } else {
      result = defaultValue;
    }
    return result;
  }
  
  /**
   * Absent key and JSON null both give null here, since the default passed on is null.
   */
  public static String toString(JsonObject parentObject, String name) {
    return toString(parentObject, name, null);
  }
  
  /**
   * The last name is the key that is read, and the names before it form the path of nested
   * objects. Example: "a","b","c" on {"a":{"b":{"c":5}}} walks a, then b, and returns "5" from c.
   * A null names array gives null, as does a missing level on the path.
   */
  public static String getString(JsonObject jsonObject, String... names) {
    final String result;
    if (names == null) {
      result = null;
    } else if (names.length == 1) {
      result = toString(jsonObject, names[0]);
    } else {
      // Copies all names but the last, giving the path handed to getJsonObject.
      final String[] toObject = new String[names.length-1];
      System.arraycopy(names, 0, toObject, 0, toObject.length);
      final JsonObject res = getJsonObject(jsonObject, toObject);
      if (res == null) {
        result = null;
      } else {
        result = toString(res, names[names.length-1]);
      }
    }
    return result;
  }
  
  /**
   * Strings are parsed with the BigDecimal constructor, so text that is not a decimal number
   * throws NumberFormatException instead of yielding null. Booleans, arrays, objects, JSON null
   * and an absent key give null.
   */
  private static BigDecimal toBigDecimal(JsonObject parentObject, String name) {
    final BigDecimal result;
    if (parentObject.containsKey(name)) {
      final JsonValue jv = parentObject.get(name);
      switch (jv.getValueType()) {
        case NULL:
          result = null;
          break;
        case STRING:
          result = new BigDecimal(((JsonString) jv).getString());
          break;
        case NUMBER:
          result = ((JsonNumber) jv).bigDecimalValue();
          break;
        case FALSE:
        case TRUE:
        case ARRAY:
        case OBJECT:
        default:
          result = null;
          break;
      }
    } else {
      result = null;
    }
    return result;
  }

  /**
   * Same path split as getString; a missing intermediate object gives null.
   */
  public static BigDecimal getBigDecimal(JsonObject jsonObject, String... names) {
    final BigDecimal result;
    if (names == null) {
      result = null;
    } else if (names.length == 1) {
      result = toBigDecimal(jsonObject, names[0]);
    } else {
      final String[] toObject = new String[names.length-1];
      System.arraycopy(names, 0, toObject, 0, toObject.length);
      final JsonObject res = getJsonObject(jsonObject, toObject);
      if (res == null) {
        result = null;
      } else {
        result = toBigDecimal(res, names[names.length-1]);
      }
    }
    return result;
  }
  
  /**
   * JSON null falls into the default group here and gives null. A number with a fraction is cut by
   * bigIntegerValue, so 2.9 gives 2, while a string such as "2.9" makes the BigInteger constructor
   * throw NumberFormatException.
   */
  private static BigInteger toBigInteger(JsonObject parentObject, String name) {
    final BigInteger result;
    if (parentObject.containsKey(name)) {
      final JsonValue jv = parentObject.get(name);
      switch (jv.getValueType()) {
        case STRING:
          result = new BigInteger(((JsonString) jv).getString());
          break;
        case NUMBER:
          result = ((JsonNumber) jv).bigIntegerValue();
          break;         
        case ARRAY:
        case FALSE:
        case NULL:
        case OBJECT:
        case TRUE:
        default:
          result = null;
          break;
      }
    } else {
      result = null;
    }
    return result;
  }

  /**
   * Same path split as getString; a missing intermediate object gives null.
   */
  public static BigInteger getBigInteger(JsonObject jsonObject, String... names) {
    final BigInteger result;
    if (names == null) {
      result = null;
    } else if (names.length == 1) {
      result = toBigInteger(jsonObject, names[0]);
    } else {
      final String[] toObject = new String[names.length-1];
      System.arraycopy(names, 0, toObject, 0, toObject.length);
      final JsonObject res = getJsonObject(jsonObject, toObject);
      if (res == null) {
        result = null;
      } else {
        result = toBigInteger(res, names[names.length-1]);
      }
    }
    return result;
  }
  
  /**
   * Long.MIN_VALUE marks an absent, null or unconvertible value, so a stored value equal to it
   * cannot be told apart from a missing one. A number's fraction is dropped by longValue, so 7.8
   * gives 7; string parsing is left entirely to NumberUtil.longValue.
   */
  private static long toLong(JsonObject parentObject, String name) {
    final long result;
    if (parentObject.containsKey(name)) {
      final JsonValue jv = parentObject.get(name);
      switch (jv.getValueType()) {
        case NULL:
          result = Long.MIN_VALUE;
          break;
        case STRING:
          result = NumberUtil.longValue(((JsonString) jv).getString());
          break;
        case NUMBER:
          result = ((JsonNumber) jv).longValue();
          break;
        case FALSE:
        case TRUE:
        case ARRAY:
        case OBJECT:
        default:
          result = Long.MIN_VALUE;
          break;
      }
    } else {
      result = Long.MIN_VALUE;
    }
    return result;
  }

  /**
   * Each failure path returns Long.MIN_VALUE, so callers compare against it rather than testing
   * for null.
   */
  public static long getLong(JsonObject jsonObject, String... names) {
    final long result;
    if (names == null) {
      result = Long.MIN_VALUE;
    } else if (names.length == 1) {
      result = toLong(jsonObject, names[0]);
    } else {
      final String[] toObject = new String[names.length-1];
      System.arraycopy(names, 0, toObject, 0, toObject.length);
      final JsonObject res = getJsonObject(jsonObject, toObject);
      if (res == null) {
        result = Long.MIN_VALUE;
      } else {
        result = toLong(res, names[names.length-1]);
      }
    }
    return result;
  }
  
  /**
   * Integer.MIN_VALUE is the sentinel here. intValue drops the fraction, so 3.7 gives 3; strings
   * are handed to NumberUtil.intValue as they are.
   */
  private static int toInt(JsonObject parentObject, String name) {
    final int result;
    if (parentObject.containsKey(name)) {
      final JsonValue jv = parentObject.get(name);
      switch (jv.getValueType()) {
        case NULL:
          result = Integer.MIN_VALUE;
          break;
        case STRING:
          result = NumberUtil.intValue(((JsonString) jv).getString());
          break;
        case NUMBER:
          result = ((JsonNumber) jv).intValue();
          break;
        case FALSE:
        case TRUE:
        case ARRAY:
        case OBJECT:
        default:
          result = Integer.MIN_VALUE;
          break;
      }
    } else {
      result = Integer.MIN_VALUE;
    }
    return result;
  }
  
  /**
   * Same path split as getLong, with Integer.MIN_VALUE for a null names array or a missing
   * intermediate object.
   */
  public static int getInt(JsonObject jsonObject, String... names) {
    final int result;
    if (names == null) {
      result = Integer.MIN_VALUE;
    } else if (names.length == 1) {
      result = toInt(jsonObject, names[0]);
    } else {
      final String[] toObject = new String[names.length-1];
      System.arraycopy(names, 0, toObject, 0, toObject.length);
      final JsonObject res = getJsonObject(jsonObject, toObject);
      if (res == null) {
        result = Integer.MIN_VALUE;
      } else {
        result = toInt(res, names[names.length-1]);
      }
    }
    return result;
  }
  
  /**
   * The sentinel is Double.MIN_VALUE, the smallest positive double (about 4.9E-324), not a
   * negative number, so absence must be tested with == Double.MIN_VALUE.
   */
  private static double toDouble(JsonObject parentObject, String name) {
    final double result;
    if (parentObject.containsKey(name)) {
      final JsonValue jv = parentObject.get(name);
      switch (jv.getValueType()) {
        case NULL:
          result = Double.MIN_VALUE;
          break;
        case STRING:
          result = NumberUtil.doubleValue(((JsonString) jv).getString());
          break;
        case NUMBER:
          result = ((JsonNumber) jv).doubleValue();
          break;
        case FALSE:
        case TRUE:
        case ARRAY:
        case OBJECT:
        default:
          result = Double.MIN_VALUE;
          break;
      }
    } else {
      result = Double.MIN_VALUE;
    }
    return result;
  }
  
  /**
   * Same path split as getLong, with Double.MIN_VALUE wherever the other readers give their
   * sentinel.
   */
  public static double getDouble(JsonObject jsonObject, String... names) {
    final double result;
    if (names == null) {
      result = Double.MIN_VALUE;
    } else if (names.length == 1) {
      result = toDouble(jsonObject, names[0]);
    } else {
      final String[] toObject = new String[names.length-1];
      System.arraycopy(names, 0, toObject, 0, toObject.length);
      final JsonObject res = getJsonObject(jsonObject, toObject);
      if (res == null) {
        result = Double.MIN_VALUE;
      } else {
        result = toDouble(res, names[names.length-1]);
      }
    }
    return result;
  }
  
  /**
   * Only scalars convert: numbers whose BigDecimal scale is zero become BigInteger, other numbers
   * become BigDecimal, and booleans become the Boolean constants. So 42 gives BigInteger 42, but
   * 1.0 has scale 1 and gives BigDecimal 1.0. Arrays and objects throw
   * UnsupportedOperationException.
   */
  public static Object toObject(JsonValue jsonValue) {
    final Object result;
    if (jsonValue == null) {
      result = null;
    } else {
      switch (jsonValue.getValueType()) {
        case NULL:
          result = null;
          break;
        case STRING:
          result = ((JsonString) jsonValue).getString();
          break;
        case NUMBER:
          final JsonNumber jsonNumber = (JsonNumber) jsonValue;
          result = jsonNumber.isIntegral() ? jsonNumber.bigIntegerValueExact() : jsonNumber.bigDecimalValue();
          break;
        case FALSE:
          result = Boolean.FALSE;
          break;
        case TRUE:
          result = Boolean.TRUE;
          break;
        case ARRAY:
        case OBJECT:
          throw new UnsupportedOperationException("Unsupported value type "+jsonValue.getValueType());
        default:
          result = null;
          break;
      }
    }
    return result;
  }
  
  /**
   * Reads the children keyed "1", "2", "3" and so on, stopping at the first missing number. Keys
   * "1","2","4" give two items, because "4" is never reached; an object without "1" gives an empty
   * list. jsonObject must not be null.
   */
  public static List<JsonObject> getList(JsonObject jsonObject) {
    final List<JsonObject> list = new ArrayList<>();
    for (int i=1; true; i++) {
      final JsonObject item = jsonObject.getJsonObject(Integer.toString(i));
      if (item == null) {
        break;
      } else {
        list.add(item);
      }
    }
    return list;
  }
  
  /**
   * defaultValue is returned when the object is null, the key is absent, or the key maps to JSON
   * null. There is one slot per array element, and a non-string element leaves null in its slot so
   * positions match the JSON array: ["a",1,"b"] gives {"a",null,"b"}.
   */
  public static String[] toStringArray(JsonObject jsonObject, String name, String[] defaultValue) {
    final String[] result;
    if (jsonObject == null || jsonObject.get(name) == null|| jsonObject.isNull(name)) {
      result = defaultValue;
    } else {
      final JsonArray jsonArray = jsonObject.getJsonArray(name);
      result = new String[jsonArray.size()];
      int valueIndex = 0;
      for (final JsonValue jsonValue : jsonArray) {
        if (jsonValue instanceof JsonString) {
          final JsonString jsonString = (JsonString) jsonValue;
          result[valueIndex] = jsonString.getString();
        }
        valueIndex++;
      }
    }
    return result;
  }
  
  /**
   * Passes null as the default, so every absent case gives null.
   */
  public static  String[] toStringArray(JsonObject jsonObject, String name) {
    return toStringArray(jsonObject, name, null);
  }
  
  /**
   * Expects whole seconds with a trailing Z, read as UTC. Text that does not fit the pattern is
   * logged as a warning and gives null instead of an exception.
   */
  public static Date toDate(String jsonDateTime) {
    Date date = null;
    try {
      // A new formatter on every call, because SimpleDateFormat keeps state and is not
      // thread-safe; the Z is matched as a literal character and stands for UTC.
      final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      date = format.parse(jsonDateTime);
    } catch (ParseException pe) {
      LOGGER.warn("Unparsable date "+jsonDateTime, pe);
    }
    return date;
  }
  
  /**
   * Unlike toStringArray, jsonObject must not be null. Integral elements go into the narrowest of
   * Integer, Long or BigInteger, tried in that order, and other numbers become BigDecimal;
   * non-number elements leave null in their slot. Example: [5, 3000000000, 1.5] gives Integer 5,
   * Long 3000000000 and BigDecimal 1.5.
   */
  public static Number[] toNumberArray(JsonObject jsonObject, String name) {
    final Number[] result;
    if (jsonObject.get(name) == null || jsonObject.isNull(name)) {
      result = null;
    } else {
      final JsonArray jsonArray = jsonObject.getJsonArray(name);
      result = new Number[jsonArray.size()];
      int valueIndex = 0;
      for (final JsonValue jsonValue : jsonArray) {
        if (jsonValue instanceof JsonNumber) {
          final JsonNumber jsonNumber = (JsonNumber) jsonValue;
          if (jsonNumber.isIntegral()) {
            try {
              // intValueExact throws ArithmeticException when the value is outside int range,
              // which moves the attempt on to the next wider type.
              result[valueIndex] = jsonNumber.intValueExact();
            } catch (ArithmeticException ae) {
              try {
                result[valueIndex] = jsonNumber.longValueExact();
              } catch (ArithmeticException ae2) {
                try {
                  result[valueIndex] = jsonNumber.bigIntegerValueExact();
                } catch (ArithmeticException ae3) {
                  result[valueIndex] = jsonNumber.bigDecimalValue();
                }
              }
            }
          } else {
            result[valueIndex] = jsonNumber.bigDecimalValue();
          }
        }
        valueIndex++;
      }
     }
    return result;
  }
  
  /**
   * Applies the same narrowing as toNumberArray to one value. 2147483648 exceeds the int maximum
   * 2147483647 and so comes back as a Long. An absent key or JSON null gives null, while a
   * non-number value makes getJsonNumber throw ClassCastException.
   */
  public static Number toNumber(JsonObject jsonObject, String name) {
    Number result;
    if (jsonObject.get(name) == null || jsonObject.isNull(name)) {
      result = null;
    } else {
      final JsonNumber jsonNumber = jsonObject.getJsonNumber(name);
      if (jsonNumber.isIntegral()) {
        try {
          result = jsonNumber.intValueExact();
        } catch (ArithmeticException ae) {
          try {
            result = jsonNumber.longValueExact();
          } catch (ArithmeticException ae2) {
            try {
              result = jsonNumber.bigIntegerValueExact();
            } catch (ArithmeticException ae3) {
              result = jsonNumber.bigDecimalValue();
            }
          }
        }
      } else {
        result = jsonNumber.bigDecimalValue();
      }
      }
    return result;
  }
  
  private JsonUtil() {
    // Not for instantiation
  }
}
