/*
 * Converts a CloudPusherQueueConfig, a map from string keys to MessageQueueConfig entries, to and
 * from Jetty JSON text or maps. Each public method wraps a private serialize or parse helper,
 * prints any exception's stack trace and returns null. Serializing copies each entry's retry lists
 * and message list as they are and always writes the two boolean flags. Parsing expects
 * queueConfigs as a map and each list as an Object array of Long or String elements, narrowing
 * retry values to int.
 */
package coreservices.cloud.config.jsonconverter;

import coreservices.cloud.config.CloudPusherQueueConfig;
import coreservices.cloud.config.MessageQueueConfig;
import coreservices.util.JsonConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.util.ajax.JSON;

public class CloudPusherQueueConfigJsonConverter implements JsonConverter {

    @Override
    public String toJsonString(Object obj) {
        try
        {
            return JSON.toString(serializeObject(obj));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    public Object fromJsonString(String json) {
        try
        {
            // A top-level JSON value that is not an object fails this cast, and null is returned.
            Map<String, Object> jsonMap = (Map<String, Object>) JSON.parse(json);

            return parseJson(jsonMap);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    public Map<String, Object> toJsonMap(Object obj) {
        try
        {
            return serializeObject(obj);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    public Object fromJsonMap(Map<String, Object> json) {
        try
        {
            return parseJson(json);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

	private Map<String, Object> serializeObject(Object input) {
        if (input == null)
        {
        	return null;
        }

        CloudPusherQueueConfig model = (CloudPusherQueueConfig)input;
        Map<String, Object> output = new LinkedHashMap<>();

        if (null != model.getQueueConfigs()) {
			// A HashMap is used here, so the order of entries in the output follows hashing rather
			// than the model map's iteration order.
			Map<String, Map<String, Object>> map = new HashMap<>();
			Map<String, MessageQueueConfig> modelMap = model.getQueueConfigs();

            for (String key : modelMap.keySet()) {
                // A null MessageQueueConfig value becomes a null entry under its key.
                map.put(key, serializeMessageQueueConfig(modelMap.get(key)));
            }

            output.put("queueConfigs", map);
        }

        return output;
	}

    private Map<String, Object> serializeMessageQueueConfig(Object input) {
        if (input == null)
        {
        	return null;
        }

        MessageQueueConfig model = (MessageQueueConfig)input;
        Map<String, Object> output = new LinkedHashMap<>();

        // These lists are stored as given rather than converted element by element, so Jetty
        // renders their contents directly.
        if (null != model.getRetryTiming()) {
            output.put("retryTiming", model.getRetryTiming());
        }
        if (null != model.getRetryRandom()) {
            output.put("retryRandom", model.getRetryRandom());
        }
        if (null != model.getMessages()) {
            output.put("messages", model.getMessages());
        }
        // The two flags are written with no null check, so every serialized entry carries these
        // keys.
        output.put("defaultQueue", model.isDefaultQueue());
        output.put("useBearerMqtt", model.isUseBearerMqtt());
        if (null != model.getBackendType()) {
            output.put("backendType", model.getBackendType());
        }

        return output;
	}

	@SuppressWarnings("unchecked")
	private CloudPusherQueueConfig parseJson(Map<String, Object> input) {
        if (input == null)
        {
        	return null;
        }

        // hasData begins true, so a map without queueConfigs still returns an empty
        // CloudPusherQueueConfig.
        boolean hasData = true;
        CloudPusherQueueConfig output = new CloudPusherQueueConfig();

        if (null != input.get("queueConfigs")) {
            hasData = true;
            Map<String, MessageQueueConfig> map = new HashMap<>();
            // queueConfigs must be a Map, the type Jetty's parser produces for JSON objects, and
            // each value must itself be a map or the cast throws.
            Map<String, Object> inputMap = (Map<String, Object>)input.get("queueConfigs");

            for (String key : inputMap.keySet()) {
                // An entry whose map holds none of the known keys is stored as null under its key
                // rather than dropped.
                map.put(key, parseMessageQueueConfig((Map<String, Object>)inputMap.get(key)));
            }

            output.setQueueConfigs(map);
        }

        return hasData ? output : null;
	}

    private MessageQueueConfig parseMessageQueueConfig(Map<String, Object> input) {
        if (input == null)
        {
        	return null;
        }

        // hasData turns true on the first recognised non-null key, so an entry of {} parses to
        // null.
        boolean hasData = false;
        MessageQueueConfig output = new MessageQueueConfig();

        if (null != input.get("retryTiming")) {
			hasData = true;
			List<Integer> list = new ArrayList<>();
			Object[] array = (Object[])(Object[])input.get("retryTiming");

			for (int i = 0; i < array.length; i++) {
				// Each element must be a Long; intValue keeps only the low 32 bits, so 4294967296
				// becomes 0.
				list.add(((Long)array[i]).intValue());
			}

			output.setRetryTiming(list);
        }

		if (null != input.get("retryRandom")) {
			hasData = true;
			List<Integer> list = new ArrayList<>();
			Object[] array = (Object[])(Object[])input.get("retryRandom");

			for (int i = 0; i < array.length; i++) {
				list.add(((Long)array[i]).intValue());
			}

			output.setRetryRandom(list);
		}

        if (null != input.get("messages")) {
            hasData = true;
            List<String> list = new ArrayList<>();
            Object[] array = (Object[])(Object[])input.get("messages");

            for (int i = 0; i < array.length; i++) {
                // Elements must be strings; any other element type throws ClassCastException, and
                // the public method then returns null for the whole parse.
                list.add((String)array[i]);
            }

            output.setMessages(list);
        }

        if (null != input.get("defaultQueue")) {
            hasData = true;
            output.setDefaultQueue((Boolean)input.get("defaultQueue"));
        }

        if (null != input.get("useBearerMqtt")) {
            hasData = true;
            output.setUseBearerMqtt((Boolean)input.get("useBearerMqtt"));
        }

        if (null != input.get("backendType")) {
            hasData = true;
            output.setBackendType((String)input.get("backendType"));
        }

        return hasData ? output : null;
	}
}
