/*
 * Converts a CloudPusherJobConfig to and from Jetty JSON, either as text or as a map of keys to
 * values. Each public method hands off to a private serialize or parse helper, prints any
 * exception's stack trace and returns null instead of throwing. Serializing walks the config list
 * and writes each item's non-null string fields under fixed keys. Parsing expects that list as an
 * Object array, which is what Jetty's parser produces for JSON arrays, and rebuilds each item with
 * string casts.
 */
package coreservices.cloud.config.jsonconverter;

import coreservices.cloud.config.CloudPusherJobConfig;
import coreservices.cloud.config.CloudPusherJobConfigItem;
import coreservices.util.JsonConverter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.util.ajax.JSON;

public class CloudPusherJobConfigJsonConverter implements JsonConverter {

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
            // JSON text whose top level is not an object fails this cast; the exception is caught
            // below and null is returned.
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

	/**
	 * The configList key is written only when the model's list is non-null, so a missing list
	 * gives an empty map and an empty list gives an empty array.
	 */
	private Map<String, Object> serializeObject(Object input) {
        if (input == null)
        {
        	return null;
        }

        CloudPusherJobConfig model = (CloudPusherJobConfig)input;
        Map<String, Object> output = new LinkedHashMap<>();

        if (null != model.getConfigList()) {
            List<Map<String, Object>> list = new ArrayList<>();
            List<CloudPusherJobConfigItem> modelList = (List<CloudPusherJobConfigItem>)model.getConfigList();

            for (CloudPusherJobConfigItem element : modelList) {
                // A null element becomes a null entry, because the item serializer returns null
                // for null input.
                list.add(serializeCloudPusherJobConfigItem(element));
            }

            output.put("configList", list);
        }

        return output;
	}

    /**
     * Each key is written only for a non-null value, so an item whose fields are all null
     * serializes to an empty map.
     */
    private Map<String, Object> serializeCloudPusherJobConfigItem(Object input) {
        if (input == null)
        {
        	return null;
        }

        CloudPusherJobConfigItem model = (CloudPusherJobConfigItem)input;
        Map<String, Object> output = new LinkedHashMap<>();

        if (null != model.getServiceId()) {
            output.put("serviceId", model.getServiceId());
        }
        if (null != model.getOperationId()) {
            output.put("operationId", model.getOperationId());
        }
        if (null != model.getPayloadSchema()) {
            output.put("payloadSchema", model.getPayloadSchema());
        }
        if (null != model.getPayloadFormat()) {
            output.put("payloadFormat", model.getPayloadFormat());
        }
        if (null != model.getPubSubId()) {
            output.put("pubSubId", model.getPubSubId());
        }
        if (null != model.getProtocol()) {
            output.put("protocol", model.getProtocol());
        }

        return output;
	}

	@SuppressWarnings("unchecked")
	private CloudPusherJobConfig parseJson(Map<String, Object> input) {
        if (input == null)
        {
        	return null;
        }

        // hasData starts true and is never cleared, so an input without configList, such as {},
        // still returns a CloudPusherJobConfig with no list set rather than null.
        boolean hasData = true;
        CloudPusherJobConfig output = new CloudPusherJobConfig();

        if (null != input.get("configList")) {
            hasData = true;
            List<CloudPusherJobConfigItem> list = new ArrayList<>();
            // The list must arrive as an Object[]; any other type throws ClassCastException, which
            // the public callers catch and turn into null.
            Object[] array = (Object[])(Object[])input.get("configList");

            for (int i = 0; i < array.length; i++) {
                // Each element must be a map; an element with none of the known keys comes back
                // null and is still added, so the list keeps the array's length.
                list.add(parseCloudPusherJobConfigItem((Map<String, Object>)array[i]));
            }

            output.setConfigList(list);
        }

        return hasData ? output : null;
	}

    private CloudPusherJobConfigItem parseCloudPusherJobConfigItem(Map<String, Object> input) {
        if (input == null)
        {
        	return null;
        }

        // Unlike parseJson, hasData starts false here, so {"other":1} or a map holding only nulls
        // returns null instead of an empty item.
        boolean hasData = false;
        CloudPusherJobConfigItem output = new CloudPusherJobConfigItem();

        if (null != input.get("serviceId")) {
            hasData = true;
            // Values are cast to String, so a number or boolean under any of these keys throws and
            // aborts the whole parse.
            output.setServiceId((String)input.get("serviceId"));
        }
        if (null != input.get("operationId")) {
            hasData = true;
            output.setOperationId((String)input.get("operationId"));
        }
        if (null != input.get("payloadSchema")) {
            hasData = true;
            output.setPayloadSchema((String)input.get("payloadSchema"));
        }
        if (null != input.get("payloadFormat")) {
            hasData = true;
            output.setPayloadFormat((String)input.get("payloadFormat"));
        }
        if (null != input.get("pubSubId")) {
            hasData = true;
            output.setPubSubId((String)input.get("pubSubId"));
        }
        if (null != input.get("protocol")) {
            hasData = true;
            output.setProtocol((String)input.get("protocol"));
        }

        return hasData ? output : null;
	}
}
