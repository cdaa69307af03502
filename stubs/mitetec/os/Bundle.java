// Stand-in for the platform's mitetec.os.Bundle: a map of named values passed with messages and intents.
package mitetec.os;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Bundle {

    private final Map<String, Object> mMap = new HashMap<>();

    public Bundle() {
    }

    public void putString(String key, String value) {
        mMap.put(key, value);
    }

    public String getString(String key) {
        return (String) mMap.get(key);
    }

    public String getString(String key, String defaultValue) {
        Object value = mMap.get(key);
        return (value != null) ? (String) value : defaultValue;
    }

    public void putInt(String key, int value) {
        mMap.put(key, value);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        Object value = mMap.get(key);
        return (value != null) ? (Integer) value : defaultValue;
    }

    public void putLong(String key, long value) {
        mMap.put(key, value);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        Object value = mMap.get(key);
        return (value != null) ? (Long) value : defaultValue;
    }

    public void putFloat(String key, float value) {
        mMap.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        mMap.put(key, value);
    }

    public void putObject(String key, Object value) {
        mMap.put(key, value);
    }

    public Object getObject(String key) {
        return mMap.get(key);
    }

    public Object get(String key) {
        return mMap.get(key);
    }

    public boolean containsKey(String key) {
        return mMap.containsKey(key);
    }

    public Iterator<String> getKeyIterator() {
        return mMap.keySet().iterator();
    }

    @Override
    public String toString() {
        return "Bundle" + mMap;
    }
}
