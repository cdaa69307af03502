/*
 * Builds a reverse lookup from static field values to field names by reflection, grouped by class
 * simple name. The constructor walks the public member classes recursively, and only classes with
 * no public member classes of their own have their fields mapped. convertExtractionMapToString
 * then finds a field name from a class simple name and a value.
 */
package coreservices.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mitetec.util.Log;

/**
 * This class fetches static member's names using reflection.
 *
 */
public class StaticMemberNameToString {
    private static final String LOG_TAG = "StaticMemberNameToString";
    /**
     * Outer key is the simple class name; the inner map goes from a static field's value to that
     * field's name.
     */
    private Map<String, Map<Object, String>> mMap = new HashMap<String, Map<Object, String>>();

    public StaticMemberNameToString(Class<?> primaryClassName) {
        readAndMapInnerClasses(primaryClassName);
    }

    private void addToMap(Field fieldArray[], String className) {
        if (fieldArray != null) {
            Map<Object, String> tMap = new HashMap<Object, String>();
            for (Field tField : fieldArray) {
                // Lets private static fields be read too; a null target is accepted by get for
                // static fields.
                tField.setAccessible(true);

                try {
                    if (Modifier.isStatic(tField.getModifiers())) {
                        Object value = tField.get(null);
                        // When two fields share a value, for example A = 1 and B = 1, only the
                        // first one returned by getDeclaredFields is kept, and that order is not
                        // specified by reflection.
                        tMap.putIfAbsent(value, tField.getName());
                    }
                } catch (IllegalArgumentException | IllegalAccessException ex) {
                    Log.e(LOG_TAG, "Exception Caught" + ex);
                }
            }
            // Two leaf classes with the same simple name collide here, and the first one mapped
            // wins.
            mMap.putIfAbsent(className, tMap);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void readAndMapInnerClasses(Class primaryClassName) {
        // A class that has public member classes is only recursed into, so its own static fields
        // are never mapped.
        Class classArray[] = primaryClassName.getClasses();
        if (null == primaryClassName.getClasses() || primaryClassName.getClasses().length == 0) {
            addToMap(primaryClassName.getDeclaredFields(), primaryClassName.getSimpleName());
        } else {
            for (Class tInnerClass : classArray) {
                readAndMapInnerClasses(tInnerClass);
            }
        }
    }

    public Map<String, Map<Object, String>> getMappedMemberNames() {
        return Collections.unmodifiableMap(mMap);
    }

    /**
     * Returns null for a null argument, an unknown class name or an unknown value. Lookup uses
     * equals on boxed values: an Integer 1 matches a static int field of 1, but a Long 1L does
     * not.
     */
    public String convertExtractionMapToString(String innerClassName, Object key) {
        if (null == innerClassName || null == key || null == mMap)
            return null;

        Map<Object, String> map = mMap.getOrDefault(innerClassName, null);

        if (null != map) {
            return map.getOrDefault(key, null);
        }
        return null;
    }
}
