/*
 * Converts a CloudPusherMessageConfig, which holds a list of message items, to and from Jetty JSON
 * text or maps. Each public method wraps a private serialize or parse helper, prints any
 * exception's stack trace and returns null in place of a result. Serializing writes string fields
 * only when they are non-null but writes priority, ttlSec, maxRetries, replacePrevious and
 * ackRequired with no check. Parsing reads the list as an Object array and narrows numbers from
 * Long to int.
 */
package coreservices.cloud.config.jsonconverter;

import coreservices.cloud.config.CloudPusherMessageConfig;
import coreservices.cloud.config.CloudPusherMessageConfigItem;
import coreservices.util.JsonConverter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.util.ajax.JSON;

public class CloudPusherMessageConfigJsonConverter implements JsonConverter {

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
            // Non-object JSON text fails this cast, and the method then returns null.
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

        CloudPusherMessageConfig model = (CloudPusherMessageConfig)input;
        Map<String, Object> output = new LinkedHashMap<>();

        // A null list leaves out the configList key entirely; an empty list is written as an empty
        // array.
        if (null != model.getConfigList()) {
            List<Map<String, Object>> list = new ArrayList<>();
			List<CloudPusherMessageConfigItem> modelList = model.getConfigList();

            for (CloudPusherMessageConfigItem element : modelList) {
                // Null elements are kept as null entries, so positions are preserved.
                list.add(serializeCloudPusherMessageConfigItem(element));
            }

            output.put("configList", list);
        }

        return output;
	}

    private Map<String, Object> serializeCloudPusherMessageConfigItem(Object input) {
        if (input == null)
        {
        	return null;
        }

        CloudPusherMessageConfigItem model = (CloudPusherMessageConfigItem)input;
        Map<String, Object> output = new LinkedHashMap<>();

        if (null != model.getResponseId()) {
            output.put("responseId", model.getResponseId());
        }
        if (null != model.getErrorHandler()) {
            output.put("errorHandler", model.getErrorHandler());
        }
        // These five fields are written without null checks, so their keys appear in every
        // serialized item even when the string fields are absent. The LinkedHashMap keeps this
        // insertion order in the output.
        output.put("priority", model.getPriority());
        output.put("ttlSec", model.getTtlSec());
        output.put("maxRetries", model.getMaxRetries());
        output.put("replacePrevious", model.isReplacePrevious());
        if (null != model.getResponseSchema()) {
            output.put("responseSchema", model.getResponseSchema());
        }
        if (null != model.getHttpMethod()) {
            output.put("httpMethod", model.getHttpMethod());
        }
        output.put("ackRequired", model.isAckRequired());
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
	private CloudPusherMessageConfig parseJson(Map<String, Object> input) {
        if (input == null)
        {
        	return null;
        }

        // hasData begins true, so a map without configList still returns an empty
        // CloudPusherMessageConfig; this method returns null only for null input.
        boolean hasData = true;
        CloudPusherMessageConfig output = new CloudPusherMessageConfig();

        if (null != input.get("configList")) {
            hasData = true;
            List<CloudPusherMessageConfigItem> list = new ArrayList<>();
            // configList must be an Object[], the type Jetty's parser gives JSON arrays; a List or
            // any other type throws ClassCastException.
            Object[] array = (Object[])(Object[])input.get("configList");

            for (int i = 0; i < array.length; i++) {
                // Elements must be maps; an element with no known non-null key is added as null.
                list.add(parseCloudPusherMessageConfigItem((Map<String, Object>)array[i]));
            }

            output.setConfigList(list);
        }


        return hasData ? output : null;
	}

    private CloudPusherMessageConfigItem parseCloudPusherMessageConfigItem(Map<String, Object> input) {
        if (input == null)
        {
        	return null;
        }

        // hasData turns true on the first recognised non-null key, so an item map with none of
        // them returns null.
        boolean hasData = false;
        CloudPusherMessageConfigItem output = new CloudPusherMessageConfigItem();

        if (null != input.get("responseId")) {
            hasData = true;
            output.setResponseId((String)input.get("responseId"));
        }
        if (null != input.get("errorHandler")) {
            hasData = true;
            output.setErrorHandler((String)input.get("errorHandler"));
        }
        if (null != input.get("priority")) {
            hasData = true;
            // Whole numbers arrive as Long and are narrowed with intValue, which keeps only the
            // low 32 bits, so 4294967297 (2^32 + 1) becomes 1. A value of any other type, such as
            // a string, throws ClassCastException.
            output.setPriority(((Long)input.get("priority")).intValue());
        }
        if (null != input.get("ttlSec")) {
            hasData = true;
            output.setTtlSec(((Long)input.get("ttlSec")).intValue());
        }
        if (null != input.get("maxRetries")) {
            hasData = true;
            output.setMaxRetries(((Long)input.get("maxRetries")).intValue());
        }
        if (null != input.get("replacePrevious")) {
            hasData = true;
            // This value must arrive as a Boolean; a quoted "true" string fails the cast.
            output.setReplacePrevious((Boolean)input.get("replacePrevious"));
        }
        if (null != input.get("responseSchema")) {
            hasData = true;
            // The remaining keys are cast to String, so a non-string value under any of them
            // throws and fails the whole parse.
            output.setResponseSchema((String)input.get("responseSchema"));
        }
        if (null != input.get("httpMethod")) {
            hasData = true;
            output.setHttpMethod((String)input.get("httpMethod"));
        }
        if (null != input.get("ackRequired")) {
            hasData = true;
            output.setAckRequired((Boolean)input.get("ackRequired"));
        }
        if (null != input.get("serviceId")) {
            hasData = true;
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
