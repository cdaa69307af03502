/*
 * Converts a DefaultApnConfig to and from JSON using Jetty's JSON utility, with a String-to-Object
 * map as the step in between. The four public methods hand off to serializeObject (object to map,
 * then to text if asked) or parseJson (map, parsed from text first if needed). Each public method
 * catches any exception, prints its stack trace and returns null instead. The outer map has one
 * "defaultApnMap" key. Its value maps each key to an entry map of apn1, apn2, apnPassword, apnUser
 * and pdpType, where pdpType is written as its constant name and read back with Enum.valueOf.
 */
package coreservices.configuration.jsonconverter;

import coreservices.configuration.type.DefaultApnConfig;
import coreservices.configuration.type.DefaultApnConfigType;
import coreservices.util.JsonConverter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import mitetec.telephony.MobileNetworkParameterSet;

import org.eclipse.jetty.util.ajax.JSON;

public class DefaultApnConfigJsonConverter implements JsonConverter {

    @Override
    public String toJsonString(Object obj) {
        try {
            return JSON.toString(serializeObject(obj));
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public Object fromJsonString(final String json) {
        try {
            // The cast requires the JSON text to be an object; an array or scalar throws
            // ClassCastException here, and the catch turns that into null.
            Map<String, Object> jsonMap = (Map) JSON.parse(json);
            return parseJson(jsonMap);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public Map<String, Object> toJsonMap(Object obj) {
        try {
            return serializeObject(obj);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public Object fromJsonMap(final Map<String, Object> json) {
        try {
            return parseJson(json);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }


    private Map<String, Object> serializeObject(Object input) {
        if (input == null) {
            return null;
        }

        // A non-DefaultApnConfig argument throws ClassCastException, which each public caller
        // reports as null.
        DefaultApnConfig model = (DefaultApnConfig) input;
        Map<String, Object> output = new LinkedHashMap<>();

        // A null map can only come from setDefaultApnMap(null); the result is then an empty map
        // with no "defaultApnMap" key.
        if (null != model.getDefaultApnMap()) {
            Map<String, Map<String, Object>> map = new HashMap();
            Map<String, DefaultApnConfigType> modelMap = model.getDefaultApnMap();

            for (String key : modelMap.keySet()) {
                // A null entry value in the model becomes a null value in the JSON map.
                map.put(key, serializeDefaultApnConfigType(modelMap.get(key)));
            }
            output.put("defaultApnMap", map);
        }

        return output;
    }


    private Map<String, Object> serializeDefaultApnConfigType(Object input) {
        if (input == null) {
            return null;
        }

        DefaultApnConfigType model = (DefaultApnConfigType) input;
        Map<String, Object> output = new LinkedHashMap<>();

        if (null != model.getApn1()) {
            output.put("apn1", model.getApn1());
        }

        if (null != model.getApn2()) {
            output.put("apn2", model.getApn2());
        }

        if (null != model.getApnPassword()) {
            output.put("apnPassword", model.getApnPassword());
        }

        if (null != model.getApnUser()) {
            output.put("apnUser", model.getApnUser());
        }

        if (null != model.getPdpType()) {
            // name() is used so that Enum.valueOf in parseDefaultApnConfigType can read the text
            // back unchanged.
            output.put("pdpType", model.getPdpType().name());
        }

        return output;
    }


    private DefaultApnConfig parseJson(Map<String, Object> input) {
        if (input == null) {
            return null;
        }

        boolean hasData = true;
        DefaultApnConfig output = new DefaultApnConfig();

        // When the key is absent or null, the result keeps the empty HashMap from
        // DefaultApnConfig's field initializer.
        if (null != input.get("defaultApnMap")) {
            hasData = true;
            Map<String, DefaultApnConfigType> map = new HashMap();
            Map<String, Object> inputMap = (Map<String, Object>) input.get("defaultApnMap");

            for (String key : inputMap.keySet()) {
                // Each entry value must be a JSON object. An entry object with none of the five
                // keys set, such as {}, is stored as a null value under its key.
                map.put(key, parseDefaultApnConfigType((Map<String, Object>) inputMap.get(key)));
            }
            output.setDefaultApnMap(map);
        }

        if (hasData) {
            return output;
        } else {
            return null;
        }
    }


    private DefaultApnConfigType parseDefaultApnConfigType(Map<String, Object> input) {
        if (input == null) {
            return null;
        }

        // Turns true when any of the five keys has a non-null value, so {"apn1": null} yields null
        // rather than an empty DefaultApnConfigType.
        boolean hasData = false;
        DefaultApnConfigType output = new DefaultApnConfigType();

        if (null != input.get("apn1")) {
            hasData = true;
            output.setApn1((String) input.get("apn1"));
        }

        if (null != input.get("apn2")) {
            hasData = true;
            output.setApn2((String) input.get("apn2"));
        }

        if (null != input.get("apnPassword")) {
            hasData = true;
            output.setApnPassword((String) input.get("apnPassword"));
        }

        if (null != input.get("apnUser")) {
            hasData = true;
            output.setApnUser((String) input.get("apnUser"));
        }

        if (null != input.get("pdpType")) {
            hasData = true;
            // An unknown constant name makes Enum.valueOf throw IllegalArgumentException, and the
            // public method then returns null for the whole config, not just for this entry.
            output.setPdpType(Enum.valueOf(MobileNetworkParameterSet.PdpType.class, (String) input.get("pdpType")));
        }

        if (hasData) {
            return output;
        } else {
            return null;
        }
    }
}
