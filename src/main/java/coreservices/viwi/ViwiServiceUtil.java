package coreservices.viwi;

import coreservices.configuration.SystemConfigData;
import coreservices.util.JsonConverter;
import coreservices.viwi.configuration.ViwiSystemConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mitetec.os.Environment;
import mitetec.util.Log;

import org.eclipse.jetty.util.ajax.JSON;

import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.models.ErrorEventObject;
import viwi.common.v1_0.models.ResponseObject;
import viwi.common.v1_0.models.StatusState;
import viwi.common.v1_0.models.TypeState;
import viwi.common.v1_0.models.ViwiObject;

/**
 * Helpers of the ViWi services: paths and ids, the query parameters ($expand, $fields, $sortby and property
 * filters), the response and error messages, and JSON files of ViWi elements.
 */
public class ViwiServiceUtil {
    private static final String LOG_TAG = "ViwiServiceUtil";

    private static final String NOT_IMPLEMENTED_ERROR = "NOT_IMPLEMENTED_ERROR";
    private static final String PARAMETER_EXPAND = "$expand";
    private static final String PARAMETER_FIELDS = "$fields";
    private static final String PARAMETER_SORTBY = "$sortby";
    private static final String PARAMETER_ID = "id";

    /** true if the services are registered at the MOD4 service registry */
    public final boolean mIsUseMod4Registry = SystemConfigData.getInstance()
            .isFeatureFlagSet(SystemConfigData.FeatureFlags.VIWI_SERVICE_REGISTRY_MOD4);

    // Paths and ids

    /**
     * @return the path of a resource: /service/resource/
     */
    public static String getResourcePath(ViwiResource resource) {
        return "/" + resource.getServiceId() + "/" + resource.getResourceId() + "/";
    }

    public static String removeLastSlash(String path) {
        return path != null && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /**
     * @return the element id of the request: the element of the path or else the "id" parameter; "" if none
     */
    public static String getIdFromPath(String element, Map<String, String[]> parameterMap) {
        if (element != null && !element.isEmpty()) {
            return element;
        }
        return getQueryValueFromParameterMap(PARAMETER_ID, parameterMap);
    }

    /**
     * @return the comma separated element ids of the request, null if there is none
     */
    public static String[] getIdsFromPath(String element, Map<String, String[]> parameterMap) {
        String ids = getIdFromPath(element, parameterMap);
        if (ids.isEmpty()) {
            return null;
        }
        String[] idArray = ids.split(",");
        for (int i = 0; i < idArray.length; i++) {
            idArray[i] = idArray[i].trim();
        }
        return idArray;
    }

    /**
     * @return the element id of an event url (/service/resource/element?query), "" on resource level
     */
    public static String getElementUUID(String eventUrl) {
        String[] parts = stripQuery(eventUrl).replaceAll("^/+|/+$", "").split("/");
        int first = parts.length > 1 && "api".equals(parts[0]) ? 2 : 0;
        return parts.length > first + 2 ? parts[first + 2] : "";
    }

    /**
     * @return a version 5 UUID of the two strings in the ViWi root namespace
     */
    public static String generateUuid(String first, String second) {
        return ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID, first + second).toString();
    }

    /**
     * A diagnosis address has four hex digits, e.g. "0075".
     */
    public static boolean isServiceHostSystemValid(String serviceHostSystem) {
        boolean valid = serviceHostSystem != null && serviceHostSystem.matches("[0-9A-Fa-f]{4}");
        if (!valid) {
            Log.w(LOG_TAG, "Invalid serviceHostSystem: " + serviceHostSystem);
        }
        return valid;
    }

    /**
     * A service id is a non-empty word such as "onlinekvs_v1".
     */
    public static boolean isServiceIdValid(String serviceId) {
        boolean valid = serviceId != null && serviceId.matches("[A-Za-z0-9_\\-]+");
        if (!valid) {
            Log.w(LOG_TAG, "Invalid serviceId: " + serviceId);
        }
        return valid;
    }

    // Query parameters

    /**
     * @return the first value of the parameter, "" if it is missing
     */
    public static String getQueryValueFromParameterMap(String key, Map<String, String[]> parameterMap) {
        if (parameterMap != null) {
            String[] values = parameterMap.get(key);
            if (values != null && values.length > 0 && values[0] != null) {
                return values[0];
            }
        }
        return "";
    }

    public static String getExpandFilterFromPath(Map<String, String[]> parameterMap) {
        return getQueryValueFromParameterMap(PARAMETER_EXPAND, parameterMap);
    }

    /**
     * @return the value of $fields in the query of an event url, "" if it has none
     */
    public static String getFieldFromEventUrl(String eventUrl) {
        if (eventUrl == null || eventUrl.indexOf('?') < 0) {
            return "";
        }
        String query = eventUrl.substring(eventUrl.indexOf('?') + 1);
        if (query.indexOf('#') >= 0) {
            query = query.substring(0, query.indexOf('#'));
        }
        for (String parameter : query.split("&")) {
            if (parameter.startsWith(PARAMETER_FIELDS + "=")) {
                return decode(parameter.substring(PARAMETER_FIELDS.length() + 1));
            }
        }
        return "";
    }

    /**
     * Only one $sortby property is supported.
     */
    public static boolean sortParametersValid(Map<String, String[]> parameterMap) {
        String[] values = parameterMap != null ? parameterMap.get(PARAMETER_SORTBY) : null;
        return values == null || (values.length == 1 && !values[0].contains(","));
    }

    /**
     * A request on an element accepts only $expand and $fields.
     */
    public static boolean areElementParametersValid(Map<String, String[]> parameterMap) {
        return parameterMap == null || ViwiConsts.VALID_ELEMENT_PARAMETERS.containsAll(parameterMap.keySet());
    }

    /**
     * Converts response data (models or JSON maps) to JSON maps, sorted by the $sortby property
     * ("-property" sorts descending).
     */
    public static List<Map<String, Object>> convertToSortedJsonMapCollection(List<Object> data,
                                                                            Map<String, String[]> parameterMap)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        List<Map<String, Object>> maps = new ArrayList<>(data.size());
        for (Object element : data) {
            if (element != null) {
                maps.add(convertToViwiJsonPropertyMap(parameterMap, element));
            }
        }
        String sortBy = getQueryValueFromParameterMap(PARAMETER_SORTBY, parameterMap);
        if (!sortBy.isEmpty()) {
            final boolean descending = sortBy.startsWith("-");
            final String property = sortBy.replaceFirst("^[-+ ]", "");
            maps.sort((first, second) -> {
                int result = compareValues(first.get(property), second.get(property));
                return descending ? -result : result;
            });
        }
        return maps;
    }

    /**
     * Converts response data (a model or a JSON map) to its JSON map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> convertToViwiJsonPropertyMap(Map<String, String[]> parameterMap, Object data)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        if (data instanceof Map) {
            return new LinkedHashMap<>((Map<String, Object>) data);
        }
        return getMsgJsonConverter(data).toJsonMap(data);
    }

    /**
     * Applies the query to an element's JSON map.
     *
     * @return the map with only the $fields (and the id), null if a property filter (property=value1,value2)
     * does not match, or a map with the key NOT_IMPLEMENTED_ERROR if a parameter is not supported
     */
    public static Map<String, Object> getFilteredJsonMapFromViwiObject(Map<String, String[]> parameterMap,
                                                                      Map<String, Object> propertyMap) {
        if (propertyMap == null || parameterMap == null || parameterMap.isEmpty()) {
            return propertyMap;
        }
        ViwiSystemConfiguration configuration = SystemConfigData.getInstance().getViwiSystemConfiguration();
        for (Map.Entry<String, String[]> parameter : parameterMap.entrySet()) {
            String key = parameter.getKey();
            if (configuration != null && configuration.getViwiNotSupportedUrlFilterParameters() != null
                    && configuration.getViwiNotSupportedUrlFilterParameters().contains(key)) {
                return Collections.singletonMap(NOT_IMPLEMENTED_ERROR,
                        String.format(ViwiConsts.Messages.NOT_IMPLEMENTED_PARAMETERS, key));
            }
            if (!key.startsWith("$") && propertyMap.containsKey(key) && parameter.getValue() != null) {
                List<String> allowed = new ArrayList<>();
                for (String value : parameter.getValue()) {
                    allowed.addAll(Arrays.asList(value.split(",")));
                }
                if (!allowed.contains(String.valueOf(propertyMap.get(key)))) {
                    return null;
                }
            }
        }
        String fields = getQueryValueFromParameterMap(PARAMETER_FIELDS, parameterMap);
        if (fields.isEmpty()) {
            return propertyMap;
        }
        List<String> fieldList = Arrays.asList(fields.split(","));
        Map<String, Object> filtered = new LinkedHashMap<>();
        for (Map.Entry<String, Object> property : propertyMap.entrySet()) {
            if ("id".equals(property.getKey()) || fieldList.contains(property.getKey())) {
                filtered.put(property.getKey(), property.getValue());
            }
        }
        return filtered;
    }

    /**
     * Expands references held as JSON maps: on level 1 or more to the referenced element's JSON map, else to the
     * reference {id, name, uri}.
     *
     * @param expandLevel the $expand level
     * @param converter the converter of the referenced elements
     * @param references the references
     * @param elementMap the referenced elements by id
     */
    @SuppressWarnings("unchecked")
    public static <T> Object[] getExpandedViwiObjects(int expandLevel, JsonConverter converter, Object[] references,
                                                      Map<String, T> elementMap) {
        Object[] expanded = new Object[references.length];
        for (int i = 0; i < references.length; i++) {
            Map<String, Object> reference = references[i] instanceof Map
                    ? (Map<String, Object>) references[i] : converter.toJsonMap(references[i]);
            T element = reference != null ? elementMap.get(String.valueOf(reference.get("id"))) : null;
            if (expandLevel >= 1 && element != null) {
                expanded[i] = converter.toJsonMap(element);
            } else if (reference != null) {
                Map<String, Object> link = new LinkedHashMap<>();
                for (String key : Arrays.asList("id", "name", "uri")) {
                    if (reference.get(key) != null) {
                        link.put(key, reference.get(key));
                    }
                }
                expanded[i] = link;
            }
        }
        return expanded;
    }

    /**
     * @return the converter of a model: package ...models.X becomes ...jsonconverter.XJsonConverter
     */
    public static JsonConverter getMsgJsonConverter(Object msg)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        String converterName = msg.getClass().getName().replace(".models.", ".jsonconverter.") + "JsonConverter";
        return (JsonConverter) Class.forName(converterName).newInstance();
    }

    /**
     * Splits a WebSocket text holding several JSON objects ("{...}{...}") into the single objects.
     */
    public static List<String> getViwiMessagesFromConcatination(String message) {
        List<String> messages = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean inString = false;
        for (int i = 0; i < message.length(); i++) {
            char c = message.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                if (depth++ == 0) {
                    start = i;
                }
            } else if (c == '}' && depth > 0 && --depth == 0) {
                messages.add(message.substring(start, i + 1));
            }
        }
        if (messages.isEmpty()) {
            messages.add(message);
        }
        return messages;
    }

    // Responses

    public static void setResponseOkMessage(ViwiRequestResultHandler requestResultHandler) {
        setResponse(StatusState.OK, null, null, requestResultHandler);
    }

    public static void setResponseOkWithCodeMessage(int code, ViwiRequestResultHandler requestResultHandler) {
        setResponse(StatusState.OK, code, null, requestResultHandler);
    }

    /**
     * @param message for 201 the location of the created element
     */
    public static void setResponseOkWithResponseCodeAndMessage(int code, String message,
                                                               ViwiRequestResultHandler requestResultHandler) {
        setResponse(StatusState.OK, code, message, requestResultHandler);
    }

    public static void setResponseErrorMessage(int code, String message,
                                               ViwiRequestResultHandler requestResultHandler) {
        setResponse(StatusState.ERROR, code, message, requestResultHandler);
    }

    /**
     * Sets the error answering a subscription.
     */
    public static void setResponseEventErrorMessage(int code, String message,
                                                    ViwiRequestResultHandler requestResultHandler) {
        requestResultHandler.set(createErrorEvent(code, message));
    }

    /**
     * Sends an error event to a subscriber.
     */
    public static void setWebsocketEventErrorMessage(int code, String message, String eventUrl,
                                                     Map<String, String[]> parameterMap,
                                                     ViwiDataListener dataListener) {
        dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, createErrorEvent(code, message));
    }

    // JSON files in the data directory

    /**
     * Writes the elements of the map as a JSON array to the file.
     */
    public static <T> boolean saveViwiDataToJsonFile(String fileName, JsonConverter converter, Map<String, T> elements) {
        List<Object> list = new ArrayList<>();
        for (T element : elements.values()) {
            list.add(converter.toJsonMap(element));
        }
        File file = new File(Environment.getDataDirectory(), fileName);
        try {
            Files.write(file.toPath(), JSON.toString(list).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException ex) {
            Log.e(LOG_TAG, "Cannot write " + file, ex);
            return false;
        }
    }

    /**
     * Reads a file written by saveViwiDataToJsonFile.
     *
     * @return the elements by id, null if the file is missing or cannot be read
     */
    @SuppressWarnings("unchecked")
    public static Object getViwiDataFromJsonFile(String fileName, JsonConverter converter) {
        File file = new File(Environment.getDataDirectory(), fileName);
        if (!file.exists()) {
            Log.d(LOG_TAG, "No file " + file);
            return null;
        }
        try {
            Object parsed = JSON.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            Map<String, Object> elements = new ConcurrentHashMap<>();
            for (Object item : (Object[]) parsed) {
                Object element = converter.fromJsonMap((Map<String, Object>) item);
                if (element instanceof ViwiObject && ((ViwiObject) element).getId() != null) {
                    elements.put(((ViwiObject) element).getId(), element);
                }
            }
            return elements;
        } catch (IOException | RuntimeException ex) {
            Log.e(LOG_TAG, "Cannot read " + file, ex);
            return null;
        }
    }

    private static void setResponse(StatusState status, Integer code, String message,
                                    ViwiRequestResultHandler requestResultHandler) {
        ResponseObject responseObject = new ResponseObject();
        responseObject.setStatus(status);
        responseObject.setCode(code);
        responseObject.setMessage(message);
        requestResultHandler.set(responseObject);
    }

    private static ErrorEventObject createErrorEvent(int code, String message) {
        ErrorEventObject errorEvent = new ErrorEventObject();
        errorEvent.setType(TypeState.ERROR);
        errorEvent.setCode(code);
        ViwiSystemConfiguration configuration = SystemConfigData.getInstance().getViwiSystemConfiguration();
        if (configuration != null && configuration.isViwiVersion1_6_0()) {
            errorEvent.setData(message);
        } else {
            errorEvent.setMessage(message);
        }
        return errorEvent;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object first, Object second) {
        if (first == null || second == null) {
            return first == null ? (second == null ? 0 : 1) : -1;
        }
        if (first instanceof Number && second instanceof Number) {
            return Double.compare(((Number) first).doubleValue(), ((Number) second).doubleValue());
        }
        if (first instanceof Comparable && first.getClass() == second.getClass()) {
            return ((Comparable) first).compareTo(second);
        }
        return String.valueOf(first).compareTo(String.valueOf(second));
    }

    private static String stripQuery(String url) {
        int end = url.length();
        if (url.indexOf('?') >= 0) {
            end = url.indexOf('?');
        }
        if (url.indexOf('#') >= 0 && url.indexOf('#') < end) {
            end = url.indexOf('#');
        }
        return url.substring(0, end);
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return value;
        }
    }
}
