/*
 * Converts org.json values into Android Bundles or into plain Java Maps and Lists, parses a single
 * JSON literal of unknown type, and turns Dates into and out of one timestamp format. jsonToBundle
 * keeps only the scalar types a Bundle can hold. For each JSONArray, it uses checkArrayItemsType
 * to pick a typed array converter, and it drops any array that cannot be typed. The two
 * jsonToObject overloads call each other recursively and drop empty nested containers. toDate and
 * toString share the static SDF_JSON format, so toDate can read back a string made by toString.
 */
package jp.co.seltazo.html5app.common;

import android.os.Bundle;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtility {
    /**
     * Millisecond precision with a zone offset. The US locale keeps digits and symbols independent
     * of the device locale.
     */
    private final static SimpleDateFormat SDF_JSON
            = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);

    /**
     * Returns the class shared by every item, compared exactly. For example, [1, 2] gives Integer,
     * but [1, 2.5] or [1, "a"] gives null. An empty array also gives null, because the loop never
     * sets cls.
     */
    private static Class checkArrayItemsType(JSONArray ary) {
        Class cls = null;
        for (int i = 0; i < ary.length(); i++) {
            try {
                Class cls2 = ary.get(i).getClass();
                if (null == cls) {
                    cls = cls2;
                } else if (cls != cls2) {
                    return null;
                }
            } catch (JSONException e) {
                cls = null;
            }
        }
        return cls;
    }

    /**
     * Returns null if any item fails to convert, and the caller then leaves the key out; the other
     * four array converters follow the same rule.
     */
    private static boolean[] jsonArrayToBooleanArray(JSONArray ary) {
        boolean[] dst;
        try {
            final int len = ary.length();
            dst = new boolean[len];
            for (int i = 0; i < len; i++) {
                dst[i] = ary.getBoolean(i);
            }
        } catch (JSONException e) {
            return null;
        }
        return dst;
    }

    private static double[] jsonArrayToDoubleArray(JSONArray ary) {
        double[] dst;
        try {
            final int len = ary.length();
            dst = new double[len];
            for (int i = 0; i < len; i++) {
                dst[i] = ary.getDouble(i);
            }
        } catch (JSONException e) {
            return null;
        }
        return dst;
    }

    private static int[] jsonArrayToIntArray(JSONArray ary) {
        int[] dst;
        try {
            final int len = ary.length();
            dst = new int[len];
            for (int i = 0; i < len; i++) {
                dst[i] = ary.getInt(i);
            }
        } catch (JSONException e) {
            return null;
        }
        return dst;
    }

    private static long[] jsonArrayToLongArray(JSONArray ary) {
        long[] dst;
        try {
            final int len = ary.length();
            dst = new long[len];
            for (int i = 0; i < len; i++) {
                dst[i] = ary.getLong(i);
            }
        } catch (JSONException e) {
            return null;
        }
        return dst;
    }

    private static String[] jsonArrayToStringArray(JSONArray ary) {
        String[] dst;
        try {
            final int len = ary.length();
            dst = new String[len];
            for (int i = 0; i < len; i++) {
                dst[i] = ary.getString(i);
            }
        } catch (JSONException e) {
            return null;
        }
        return dst;
    }

    /**
     * Converts a JSONObject to a Bundle.
     *
     * @param json A conversion source
     * @return Bundle object
     */
    public static Bundle jsonToBundle(JSONObject json) {
        if (null == json) {
            return null;
        }
        // An empty JSONObject yields an empty Bundle, not null, unlike jsonToObject.
        final Bundle bundle = new Bundle();
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Object value;
                value = json.get(key);
                // Values of any other type, such as JSONObject.NULL, match no branch and are left
                // out.
                if (value instanceof Boolean) {
                    bundle.putBoolean(key, (Boolean) value);
                } else if (value instanceof Double) {
                    bundle.putDouble(key, (Double) value);
                } else if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    bundle.putLong(key, (Long) value);
                } else if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof JSONArray) {
                    final JSONArray valAry = (JSONArray) value;
                    // A null class, from an empty or mixed array, matches no branch, so the key is
                    // omitted.
                    final Class cls = checkArrayItemsType(valAry);
                    if (Boolean.class == cls) {
                        boolean[] array = jsonArrayToBooleanArray(valAry);
                        if (null != array) {
                            bundle.putBooleanArray(key, array);
                        }
                    } else if (Double.class == cls) {
                        double[] array = jsonArrayToDoubleArray(valAry);
                        if (null != array) {
                            bundle.putDoubleArray(key, array);
                        }
                    } else if (Integer.class == cls) {
                        int[] array = jsonArrayToIntArray(valAry);
                        if (null != array) {
                            bundle.putIntArray(key, array);
                        }
                    } else if (Long.class == cls) {
                        long[] array = jsonArrayToLongArray(valAry);
                        if (null != array) {
                            bundle.putLongArray(key, array);
                        }
                    } else if (String.class == cls) {
                        String[] array = jsonArrayToStringArray(valAry);
                        if (null != array) {
                            bundle.putStringArray(key, array);
                        }
                    }
                } else if (value instanceof JSONObject) {
                    // Nested objects become nested Bundles through recursion.
                    final Bundle bundleValue = jsonToBundle((JSONObject) value);
                    if (null != bundleValue) {
                        bundle.putBundle(key, bundleValue);
                    }
                }
            } catch (JSONException e) {
                // A failure on any key discards the whole result rather than returning a partial
                // Bundle.
                return null;
            }
        }
        return bundle;
    }

    /**
     * Convert JSONArray to List
     *
     * @param json Must conform to syntax corresponding to JSONArray
     * @return List A collection of Object values in JSONArray list
     */
    public static List<Object> jsonToObject(JSONArray json) {
        if (null == json) {
            return null;
        }
        final List<Object> list = new ArrayList<Object>();
        final int len = json.length();
        for (int i = 0; i < len; i++) {
            try {
                Object value = json.get(i);
                if (value instanceof JSONObject) {
                    // Nested containers that convert to null are skipped, whether they are empty
                    // or hold only empty containers, so [1, {}, []] becomes [1].
                    value = jsonToObject((JSONObject) value);
                    if (null == value) {
                        continue;
                    }
                } else if (value instanceof JSONArray) {
                    value = jsonToObject((JSONArray) value);
                    if (null == value) {
                        continue;
                    }
                }
                // Scalars, including JSONObject.NULL, are added as they are.
                list.add(value);
            } catch (JSONException e) {
            }
        }
        // An empty result is reported as null, which lets a parent call drop it.
        return list.size() > 0 ? list : null;
    }

    /**
     * Convert JSONObject to Map
     *
     * @param json Must conform to syntax corresponding to JSONObject
     * @return Map A collection of Object values in JSONObject map
     */
    public static Map<String, Object> jsonToObject(JSONObject json) {
        if (null == json) {
            return null;
        }
        // A HashMap does not keep the key order of the source object.
        final Map<String, Object> map = new HashMap<String, Object>();
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Object value = json.get(key);
                if (value instanceof JSONObject) {
                    value = jsonToObject((JSONObject) value);
                    if (null == value) {
                        continue;
                    }
                } else if (value instanceof JSONArray) {
                    value = jsonToObject((JSONArray) value);
                    if (null == value) {
                        continue;
                    }
                }
                map.put(key, value);
            } catch (JSONException e) {
            }
        }
        // As with the list overload, {"a":{}} comes back as null because its only entry is
        // dropped.
        return map.size() > 0 ? map : null;
    }

    /**
     * Parses the character string in JSON notation.
     *
     * @param str Character string in JSON notation to be converted
     * @return Result of conversion
     */
    public static Object parseJSONString(String str) {
        // The checks run in a fixed order: boolean, integer, float, quoted string, object, array.
        // The first one that succeeds decides the result type, which is Boolean, Long, Double,
        // String, JSONObject or JSONArray, or null if none succeeds. str must not be null, because
        // Pattern.matcher throws on null.
        Pattern boolPattern =
                Pattern.compile("^\\s*(?i)(true|false)\\s*$");
        Pattern intPattern =
                Pattern.compile("^\\s*([+\\-]?\\d+)\\s*$");
        Pattern floatPattern =
                Pattern.compile("^\\s*([+\\-]?\\d*(?:\\.\\d*)?(?:[eE][+\\-]?\\d+)?)\\s*$");
        Pattern strPattern =
                Pattern.compile("^\\s*\"((?:\\\\\"|[^\"])*)\"\\s*$");
        // Checks the boolean value.
        if (boolPattern.matcher(str).matches()) {
            // Boolean.valueOf ignores case, so " TRUE " gives true after trimming.
            return Boolean.valueOf(str.trim());
        }
        // Checks the integer value.
        Matcher m;
        m = intPattern.matcher(str);
        if (m.matches() && m.groupCount() > 0) {
            try {
                // A value too large for a long, such as 99999999999999999999, throws here and is
                // then read by the float check as 1.0E20.
                return Long.parseLong(m.group(1));
            } catch (NumberFormatException ignore) {
            }
        }
        // Checks the floating point number.
        m = floatPattern.matcher(str);
        if (m.matches() && m.groupCount() > 0) {
            try {
                // Every part of the float pattern is optional, so text such as a lone dot also
                // matches. parseDouble rejects it, and the later checks go on.
                return Double.parseDouble(m.group(1));
            } catch (NumberFormatException ignore) {
            }
        }
        // Checks the string.
        m = strPattern.matcher(str);
        if (m.matches() && m.groupCount() > 0) {
            // Only \" and \\ are unescaped; other sequences such as \n stay as two characters.
            return m.group(1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        // Tries conversion via JSONObject.
        try {
            return new JSONObject(str);
        } catch (JSONException ignore) {
        }
        // Tries conversion via JSONArray.
        try {
            return new JSONArray(str);
        } catch (JSONException ignore) {
        }
        // None of the conversions found match.
        return null;
    }

    /**
     * Converts ISO 8601-style string to Date object.
     *
     * @param value A string in ISO 8601-style.
     * @return A Date object corresponding to ISO 8601-style string.
     */
    public static Date toDate(String value) {
        if (null == value) {
            return null;
        }
        // Parsing with a ParsePosition returns null instead of throwing when the text does not
        // match, and any text after a matching prefix is ignored.
        return SDF_JSON.parse(value, new ParsePosition(0));
    }

    /**
     * Converts Date object to a string style acceptable by toDate method.
     *
     * @param value Date object or any subclass type of Date
     * @return A string in ISO 8601-style.
     */
    public static String toString(Date value) {
        if (null == value) {
            return null;
        }
        return SDF_JSON.format(value);
    }
}
