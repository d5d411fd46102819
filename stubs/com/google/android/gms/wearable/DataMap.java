/*
 * Stand-in for Google Play services' Wearable data layer, which only runs against the Play services
 * app on a watch: a map of typed values. A typed get of a missing key or of a value of another type gives
 * that type's default, as the real DataMap does.
 */
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DataMap {
    private final Map<String, Object> values = new HashMap<>();

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public void putAll(DataMap dataMap) {
        values.putAll(dataMap.values);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : false;
    }

    public int getInt(String key) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public double getDouble(String key) {
        Object value = values.get(key);
        return value instanceof Double ? (Double) value : 0.0;
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }
}
