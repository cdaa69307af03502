/*
 * Holds default APN settings keyed by string, one DefaultApnConfigType per key. The map starts
 * empty, and the setter stores the given reference as is, so setDefaultApnMap(null) makes
 * getDefaultApnMap return null.
 */
package coreservices.configuration.type;

import java.util.HashMap;
import java.util.Map;

public class DefaultApnConfig {
    private Map<String, DefaultApnConfigType> defaultApnMap = new HashMap<>();

    public Map<String, DefaultApnConfigType> getDefaultApnMap() {
        return defaultApnMap;
    }

    public void setDefaultApnMap(Map<String, DefaultApnConfigType> defaultApnMap) {
        this.defaultApnMap = defaultApnMap;
    }

    @Override
    public String toString() {
        return "DefaultApnConfig{"
                + "defaultApnMap=" + defaultApnMap
                + '}';
    }
}
