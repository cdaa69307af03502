package coreservices.diagnostics.jsonconverter;

import coreservices.diagnostics.BackendAddressConfig;
import coreservices.util.JsonConverter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * JSON form: {"backendConfigs": {"&lt;selection&gt;": {"url": "..."}, ...}}.
 */
public class BackendAddressConfigJsonConverter implements JsonConverter {

    @Override
    public String toJsonString(Object obj) {
        return JSON.toString(toJsonMap(obj));
    }

    @Override
    public Object fromJsonString(final String json) {
        return fromJsonMap((Map<String, Object>) JSON.parse(json));
    }

    @Override
    public Map<String, Object> toJsonMap(Object obj) {
        if (obj == null) {
            return null;
        }
        BackendAddressConfig model = (BackendAddressConfig) obj;
        Map<String, Object> output = new LinkedHashMap<>();
        if (model.getBackendConfigs() != null) {
            Map<String, Object> configs = new LinkedHashMap<>();
            for (Map.Entry<String, BackendAddressConfig.BackendData> entry : model.getBackendConfigs().entrySet()) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("url", entry.getValue().getUrl());
                configs.put(entry.getKey(), data);
            }
            output.put("backendConfigs", configs);
        }
        return output;
    }

    @Override
    public Object fromJsonMap(final Map<String, Object> json) {
        if (json == null) {
            return null;
        }
        BackendAddressConfig output = new BackendAddressConfig();
        Map<String, Object> configs = (Map<String, Object>) json.get("backendConfigs");
        if (configs != null) {
            Map<String, BackendAddressConfig.BackendData> map = new HashMap<>();
            for (Map.Entry<String, Object> entry : configs.entrySet()) {
                BackendAddressConfig.BackendData data = new BackendAddressConfig.BackendData();
                data.setUrl((String) ((Map<String, Object>) entry.getValue()).get("url"));
                map.put(entry.getKey(), data);
            }
            output.setBackendConfigs(map);
        }
        return output;
    }
}
