/*
 * Converts a CombinedServiceListModel to and from JSON with Jetty's JSON utility, passing through
 * plain maps and lists in both directions. The serialize methods descend from the combined list
 * through each online service list into services, HTTP and MQTT operations, licenses and brokers.
 * A mirror set of parse methods rebuilds the same tree from the maps Jetty produces. Every public
 * entry point catches any exception, prints its stack trace and returns null, so a bad cast, an
 * unknown enum name or a null list reaches callers only as a null result. The class has no fields,
 * so calls need no particular order.
 */
package coreservices.models;

import coreservices.configuration.type.DisableReasonEnum;
import coreservices.configuration.type.ExtAuthEnum;
import coreservices.configuration.type.PrivacyGroupEnum;
import coreservices.configuration.type.ServiceTypeEnum;
import coreservices.token.ITokenService;
import coreservices.util.JsonConverter;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.Ltype;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.State;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.BrokerType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * Keys written by the serialize methods must match the keys read by the parse methods. Changing
 * one side alone breaks round trips without any error, because unknown keys are ignored and
 * missing ones fall back to defaults or null.
 */
public class OnlineServiceListModelJsonConverter implements JsonConverter {

    /**
     * Builds the nested map with serializeObject and lets Jetty render it, with maps as JSON
     * objects and lists as arrays. Passing anything other than a CombinedServiceListModel fails
     * the cast inside serializeObject, so this returns null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public String toJsonString(Object obj) {
        try {
            return JSON.toString(serializeObject(obj));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Jetty parses a JSON object into a Map, so input whose top level is an array or a scalar
     * fails the cast and returns null. Arrays inside the document arrive as Object[] and whole
     * numbers as Long, which is why the parse methods cast to those types.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object fromJsonString(String json) {
        try {
            Map<String, Object> jsonMap = (Map<String, Object>) JSON.parse(json);
            return parseJson(jsonMap);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the map tree without rendering it. A null result can mean either null input or a
     * failure during serialization.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> toJsonMap(Object obj) {
        try {
            return serializeObject(obj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The map must be shaped like Jetty's parse output: arrays as Object[] and integers as Long. A
     * hand-built map with Lists or Integers fails the casts in the parse methods, and null is
     * returned.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object fromJsonMap(Map<String, Object> json) {
        try {
            return parseJson(json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null for null input. Otherwise the result holds the single key combinedServiceList
     * only when the model's map is non-null, so a model with a null map serializes to an empty
     * object.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> serializeObject(Object input) {
        if (input == null) {
            return null;
        }
        CombinedServiceListModel model = (CombinedServiceListModel) input;
        Map<String, Object> output = new LinkedHashMap<>();
        Map<String, Map<String, Object>> map;

        if (null != model.getCombinedServiceList()) {
            // The inner map is a HashMap, so list keys are not written in the model's order. Only
            // the fixed field order inside each object is kept, by the LinkedHashMap outputs.
            map = new HashMap<>();
            Map<String, OnlineServiceListModel> modelMap = model.getCombinedServiceList();
            for (String key : modelMap.keySet()) {
                map.put(key, serializeOnlineServiceList(modelMap.get(key)));
            }
            output.put("combinedServiceList", map);
        }
        return output;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> serializeOnlineServiceList(Object input) {
        if (input == null) {
            return null;
        }
        OnlineServiceListModel model = (OnlineServiceListModel) input;
        Map<String, Object> output = new LinkedHashMap<>();
        Map<String, Map<String, Object>> map;
        List<Map<String, Object>> list;

        if (null != model.getServiceMap()) {
            map = new HashMap<>();
            Map<String, OnlineServiceModel> modelMap = model.getServiceMap();
            for (String key : modelMap.keySet()) {
                map.put(key, serializeOnlineService(modelMap.get(key)));
            }
            output.put("serviceMap", map);
        }
        if (null != model.getBrokerList()) {
            list = new ArrayList<>();
            List<BrokerType> modelList = model.getBrokerList();
            for (BrokerType element : modelList) {
                list.add(serializeBrokerType(element));
            }
            output.put("brokerList", list);
        }

        output.put("fleetMode", serializeFleetMode(model.getFleetMode()));

        return output;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> serializeOnlineService(Object input) {
        if (input == null) {
            return null;
        }
        OnlineServiceModel model = (OnlineServiceModel) input;
        Map<String, Object> output = new LinkedHashMap<>();
        List<Map<String, Object>> list;

        // pos and apn are read back as Long and then narrowed or set, so a round trip depends on
        // the values fitting the setter types.
        output.put("pos", model.getPos());
        output.put("apn", model.getApn());
        output.put("blocksDisabling", model.getBlocksDisabling());

        // Enum sets are written as lists of constant names so that parseDisableReasons and
        // parsePrivacyGroups can restore them with valueOf. Renaming a constant makes older JSON
        // unreadable.
        output.put("disableReasons", serializeDisableReasons(model.getDisableReasons()));

        list = new ArrayList<>();
        List<HttpOperation> modelList1 = model.getHttpOperation();
        for (HttpOperation element : modelList1) {
            list.add(serializeHttpOperation(element));
        }
        output.put("httpOperation", list);

        list = new ArrayList<>();
        List<MqttOperation> modelList2 = model.getMqttOperation();
        for (MqttOperation element : modelList2) {
            list.add(serializeMqttOperationType(element));
        }
        output.put("mqttOperation", list);

        list = new ArrayList<>();
        for (License element : model.getLicense()) {
            list.add(serializeLicense(element));
        }
        output.put("license", list);

        output.put("licenseRequired", model.getLicenseRequired());
        output.put("primaryUserRequired", model.getPrimaryUserRequired());
        output.put("privacyGroups", serializePrivacyGroups(model.getPrivacyGroups()));
        // The model's dependency list is stored under dependentServiceID, the key that
        // parseOnlineService reads back into setServiceDependencyList.
        output.put("dependentServiceID", model.getServiceDependencyList());
        output.put("termsAndConditionsRequired", model.getTermsAndConditionsRequired());
        output.put("url", model.getUrl());
        // serviceType is the only service field left out when null, because name() cannot be
        // called on it.
        if (null != model.getServiceType()) {
            output.put("serviceType", model.getServiceType().name());
        } 
        output.put("serviceId", model.getServiceId());
        output.put("masters", serializeStringSet(model.getMasters()));
        output.put("slaves", serializeStringSet(model.getSlaves()));

        return output;
    }

    @SuppressWarnings("unchecked")
    private List<String> serializeDisableReasons(EnumSet<DisableReasonEnum> input) {
        List<String> output = new ArrayList<>();
        if (input == null) {
            return output;
        }

        for (DisableReasonEnum disableReason : input) {
            output.add(disableReason.name());
        }
        return output;
    }

    /**
     * Flattens a set into a list because JSON has no set type, giving an empty list for null.
     * Element order is whatever the set's iterator yields.
     */
    private List<String> serializeStringSet(Set<String> input) {
        List<String> output = new ArrayList<>();
        if (input == null) {
            return output;
        }

        for (String str : input) {
            output.add(str);
        }

        return output;
    }

    /**
     * Expects a non-null array; parseOnlineService ensures this by checking the key first. Each
     * element must be a String that exactly matches a DisableReasonEnum constant. valueOf throws
     * on any other name, which aborts the whole parse and makes the public method return null.
     */
    private EnumSet<DisableReasonEnum> parseDisableReasons(Object[] input) {
        DisableReasonEnum disableReason = null;
        EnumSet<DisableReasonEnum> output = EnumSet.noneOf(DisableReasonEnum.class);
        for (Object str : input) {
            disableReason = DisableReasonEnum.valueOf((String) str);
            if (disableReason != null) {
                output.add(disableReason);
            }
        }
        return output;
    }
    
    /**
     * Mirrors serializeDisableReasons for privacy groups: an empty list on null, otherwise
     * constant names in declaration order.
     */
    private List<String> serializePrivacyGroups(EnumSet<PrivacyGroupEnum> input) {
        List<String> output = new ArrayList<>();
        if (input == null) {
            return output;
        }

        for (PrivacyGroupEnum privacyGroup : input) {
            output.add(privacyGroup.name());
        }
        return output;
    }
    
    /**
     * Same contract as parseDisableReasons: the array must be non-null and each element an exact
     * PrivacyGroupEnum name, or the exception ends the whole parse.
     */
    private EnumSet<PrivacyGroupEnum> parsePrivacyGroups(Object[] input) {
        PrivacyGroupEnum privacyGroup = null;
        EnumSet<PrivacyGroupEnum> output = EnumSet.noneOf(PrivacyGroupEnum.class);
        for (Object str : input) {
            privacyGroup = PrivacyGroupEnum.valueOf((String) str);
            if (privacyGroup != null) {
                output.add(privacyGroup);
            }
        }
        return output;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> serializeHttpOperation(Object input) {
        if (input == null) {
            return null;
        }
        HttpOperation model = (HttpOperation) input;
        Map<String, Object> output = new LinkedHashMap<>();

        // The parser needs url. An operation written without it comes back as a null element in
        // the httpOperation list.
        if (model.getUrl() != null) {
            output.put("url", model.getUrl());
        }
        if (model.getScope() != null) {
            output.put("scope", model.getScope());
        }
        if (model.getOperationId() != null) {
            output.put("operationId", model.getOperationId());
        }
        if (model.getAuthType() != null) {
            output.put("authType", model.getAuthType().name());
        }
        if (model.getExtAuth() != null) {
            output.put("extAuth", model.getExtAuth().name());
        }

        return output;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> serializeLicense(Object input) {
        if (input == null) {
            return null;
        }
        License model = (License) input;
        Map<String, Object> output = new LinkedHashMap<>();

        if (model.hasId()) {
            output.put("id", model.getId());
        }
        if (model.hasLtype()) {
            output.put("ltype", model.getLtype().toString());
        }
        if (model.hasState()) {
            output.put("state", model.getState().toString());
        }
        if (model.hasActivation()) {
            output.put("activation", model.getActivation());
        }
        if (model.hasExpires()) {
            output.put("expires", model.getExpires());
        }
        if (model.hasDuration()) {
            output.put("duration", model.getDuration());
        }
        if (model.hasWarn()) {
            output.put("warn", model.getWarn());
        }

        return output;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> serializeMqttOperationType(Object input) {
        if (input == null) {
            return null;
        }
        MqttOperation model = (MqttOperation) input;
        Map<String, Object> output = new LinkedHashMap<>();

        if (model.getScope() != null) {
            output.put("scope", model.getScope());
        }
        output.put("authUser", model.isUserAuthentication());

        if (model.getBrokerId() != null) {
            output.put("brokerId", model.getBrokerId());
        }
        if (model.getBaseTopic() != null) {
            output.put("baseTopic", model.getBaseTopic());
        }
        if (model.getTopic() != null) {
            output.put("topic", model.getTopic());
        }
        if (model.getOriginalQos() != null) {
            // The value comes from getOriginalQos but is stored under qos, and parseMqttOperation
            // casts it back to String.
            output.put("qos", model.getOriginalQos());
        }
        if (model.getServiceId() != null) {
            output.put("serviceId", model.getServiceId());
        }
        if (model.getOperationId() != null) {
            output.put("operationId", model.getOperationId());
        }
        if (model.getPubSubId() != null) {
            output.put("pubSubId", model.getPubSubId());
        }
        if (model.getSchema() != null) {
            output.put("schema", model.getSchema());
        }
        if (model.getDiagnosisAddress() != null) {
            output.put("diagnosisAddress", model.getDiagnosisAddress());
        }
        output.put("permissionGranted", model.getPermission());
        output.put("apnType", model.getAPNType());
        if (model.getExtAuth() != null) {
            output.put("extAuth", model.getExtAuth().name());
        }

        return output;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> serializeBrokerType(Object input) {
        if (input == null) {
            return null;
        }
        BrokerType model = (BrokerType) input;
        Map<String, Object> output = new LinkedHashMap<>();

        if (model.hasCleanSession()) {
            output.put("cleanSession", model.getCleanSession());
        }
        if (model.hasId()) {
            output.put("id", model.getId());
        }
        if (model.hasKeepAlive()) {
            output.put("keepAlive", model.getKeepAlive());
        }
        if (model.hasUrl()) {
            output.put("url", model.getUrl());
        }
        if (model.hasUserName()) {
            output.put("userName", model.getUserName());
        }

        return output;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> serializeFleetMode(boolean fleetModeStatus) {
        
        Map<String, Object> output = new LinkedHashMap<>();

        output.put("fleetModeStatus", fleetModeStatus);

        return output;
    }

    @SuppressWarnings("unchecked")
    private boolean parseFleetMode(Map<String, Object> input) {
        boolean output= false;
        if(null != input && null != input.get("fleetModeStatus")){
            output = (boolean) input.get("fleetModeStatus");
        }
        return output;
    }
    
    @SuppressWarnings("unchecked")
    private CombinedServiceListModel parseJson(Map<String, Object> input) {
        if (input == null) {
            return null;
        }
        boolean hasData = true;
        CombinedServiceListModel output = new CombinedServiceListModel();

        Map<String, OnlineServiceListModel> map;

        // A JSON null under combinedServiceList is treated like an absent key. Each value under it
        // must be an object, or the Map cast throws.
        if (null != input.get("combinedServiceList")) {
            hasData = true;
            map = new HashMap<>();
            Map<String, Object> inputMap = (Map<String, Object>) input.get("combinedServiceList");
            for (String key : inputMap.keySet()) {
                map.put(key, parseOnlineServiceList((Map<String, Object>) inputMap.get(key)));
            }
            output.setCombinedServiceList(map);
        }

        if (hasData) {
            return output;
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    private OnlineServiceListModel parseOnlineServiceList(Map<String, Object> input) {
        if (input == null) {
            return null;
        }
        boolean hasData = false;
        OnlineServiceListModel output = new OnlineServiceListModel();

        Map<String, OnlineServiceModel> map;
        List<BrokerType> list;
        Object[] array;

        // A serviceMap entry whose object has no known key becomes a null value in the model's
        // map, not a missing entry.
        if (null != input.get("serviceMap")) {
            hasData = true;
            map = new HashMap<>();
            Map<String, Object> inputMap = (Map<String, Object>) input.get("serviceMap");
            for (String key : inputMap.keySet()) {
                map.put(key, parseOnlineService((Map<String, Object>) inputMap.get(key)));
            }
            output.setServiceMap(map);
        }

        if (null != input.get("brokerList")) {
            hasData = true;
            list = new ArrayList<>();
            // Jetty delivers JSON arrays as Object[]. Each element is parsed as a broker object
            // and may come back null if it has no known field.
            array = (Object[]) input.get("brokerList");
            for (int i = 0; i < array.length; i++) {
                list.add(parseBrokerType((Map<String, Object>) array[i]));
            }
            output.setBrokerList(list);
        }

        // When fleetMode is absent the setter is skipped, and the model keeps whatever its
        // constructor set.
        if (null != input.get("fleetMode")) {
            output.setFleetMode( parseFleetMode((Map<String, Object>) input.get("fleetMode")) );
        }
        
        if (hasData) {
            return output;
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    private OnlineServiceModel parseOnlineService(Map<String, Object> input) {
        if (input == null) {
            return null;
        }
        boolean hasData = false;
        OnlineServiceModel output = new OnlineServiceModel();

        List<HttpOperation> listHttp;
        List<MqttOperation> listMqtt;
        List<License> listLicense;
        Object[] arrayDisableReasons;
        Object[] arrayDependent;
        Object[] array;

        if (null != input.get("pos")) {
            hasData = true;
            // JSON whole numbers arrive as Long and are narrowed with shortValue, which keeps the
            // low 16 bits. For example, 70000 becomes 4464, since 70000 minus 65536 is 4464.
            output.setPos(((Long) input.get("pos")).shortValue());
        }

        if (null != input.get("disableReasons")) {
            hasData = true;
            arrayDisableReasons = (Object[]) input.get("disableReasons");
            output.setDisableReasons(parseDisableReasons(arrayDisableReasons));
        }

        if (null != input.get("blocksDisabling")) {
            hasData = true;
            output.setBlocksDisabling((Boolean) input.get("blocksDisabling"));
        }

        if (null != input.get("dependentServiceID")) {
            hasData = true;
            arrayDependent = (Object[]) input.get("dependentServiceID");
            output.setServiceDependencyList(parseDependencies(arrayDependent));
        }

        if (null != input.get("apn")) {
            hasData = true;
            output.setApn((Long) input.get("apn"));
        }

        if (null != input.get("httpOperation")) {
            hasData = true;
            listHttp = new ArrayList<>();
            array = (Object[]) input.get("httpOperation");
            for (int i = 0; i < array.length; i++) {
                listHttp.add(parseHttpOperation((Map<String, Object>) array[i]));
            }
            output.setHttpOperation(listHttp);
        }

        if (null != input.get("license")) {
            hasData = true;
            listLicense = new ArrayList<>();
            array = (Object[]) input.get("license");
            for (int i = 0; i < array.length; i++) {
                listLicense.add(parseLicense((Map<String, Object>) array[i]));
            }
            output.setLicense(listLicense);
        }

        if (null != input.get("licenseRequired")) {
            hasData = true;
            output.setLicenseRequired((Boolean) input.get("licenseRequired"));
        }

        if (null != input.get("mqttOperation")) {
            hasData = true;
            listMqtt = new ArrayList<>();
            array = (Object[]) input.get("mqttOperation");
            for (int i = 0; i < array.length; i++) {
                listMqtt.add(parseMqttOperation((Map<String, Object>) array[i]));
            }
            output.setMqttOperation(listMqtt);
        }

        if (null != input.get("primaryUserRequired")) {
            hasData = true;
            output.setPrimaryUserRequired((Boolean) input.get("primaryUserRequired"));
        }
        
        if (null != input.get("privacyGroups")) {
            hasData = true;
            arrayDisableReasons = (Object[]) input.get("privacyGroups");
            output.setPrivacyGroups(parsePrivacyGroups(arrayDisableReasons));
        }

        if (null != input.get("serviceId")) {
            hasData = true;
            output.setServiceId((String) input.get("serviceId"));
        }

        if (null != input.get("serviceType")) {
            hasData = true;
            // serviceType must match a ServiceTypeEnum name exactly. An unknown value throws, and
            // the whole conversion returns null.
            output.setServiceType(ServiceTypeEnum.valueOf((String) input.get("serviceType")));
        }

        if (null != input.get("termsAndConditionsRequired")) {
            hasData = true;
            output.setTermsAndConditionsRequired((Boolean) input.get("termsAndConditionsRequired"));
        }

        if (null != input.get("url")) {
            hasData = true;
            output.setUrl((String) input.get("url"));
        }

        // masters and slaves become HashSets, so duplicate names collapse and order is lost.
        // dependentServiceID, by contrast, keeps both order and duplicates.
        if (null != input.get("masters")) {
            hasData = true;
            arrayDependent = (Object[]) input.get("masters");
            output.setMasters(parseStringSet(arrayDependent));
        }

        if (null != input.get("slaves")) {
            hasData = true;
            arrayDependent = (Object[]) input.get("slaves");
            output.setSlaves(parseStringSet(arrayDependent));
        }

        if (hasData) {
            return output;
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    private List<String> parseDependencies(Object[] input) {
        List<String> output = new ArrayList<>();
        if (input == null) {
            return output;
        }

        for (int i = 0; i < input.length; i++) {
            output.add((String) input[i]);
        }

        return output;
    }

    @SuppressWarnings("unchecked")
    private Set<String> parseStringSet(Object[] input) {
        Set<String> output = new HashSet<>();
        if (input == null) {
            return output;
        }

        for (int i = 0; i < input.length; i++) {
            output.add((String) input[i]);
        }

        return output;
    }

    @SuppressWarnings("unchecked")
    private HttpOperation parseHttpOperation(Map<String, Object> input) {
        if (input == null) {
            return null;
        }
        HttpOperation output = null;
        if (null != input.get("url")) {
            output = new HttpOperation((String) input.get("url"));

            if (null != input.get("scope")) {
                output.setScope((String) input.get("scope"));
            }
            if (null != input.get("operationId")) {
                output.setOperationId((String) input.get("operationId"));
            }
            if (null != input.get("authType")) {
                output.setAuthType(ITokenService.AuthType.valueOf((String) input.get("authType")));
            }
            if (null != input.get("extAuth")) {
                output.setExtAuth(ExtAuthEnum.valueOf((String) input.get("extAuth")));
            }
        }

        return output;
    }

    @SuppressWarnings("unchecked")
    private License parseLicense(Map<String, Object> input) {
        if (input == null) {
            return null;
        }
        boolean hasData = false;
        License output = new License();

        if (null != input.get("id")) {
            hasData = true;
            output.setId((String) input.get("id"));
        }

        if (null != input.get("ltype")) {
            hasData = true;
            output.setLtype(Ltype.fromString((String) input.get("ltype")));
        }

        if (null != input.get("state")) {
            hasData = true;
            output.setState(State.fromString((String) input.get("state")));
        }

        if (null != input.get("activation")) {
            hasData = true;
            output.setActivation((String) input.get("activation"));
        }

        if (null != input.get("expires")) {
            hasData = true;
            output.setExpires((String) input.get("expires"));
        }

        if (null != input.get("duration")) {
            hasData = true;
            output.setDuration((String) input.get("duration"));
        }

        if (null != input.get("warn")) {
            hasData = true;
            output.setWarn((Boolean) input.get("warn"));
        }

        if (hasData) {
            return output;
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    private MqttOperation parseMqttOperation(Map<String, Object> input) {
        if (input == null) {
            return null;
        }

        String scope = input.get("scope") != null ? (String) input.get("scope") : null;
        boolean authUser = input.get("authUser") != null ? (Boolean) input.get("authUser") : false;
        String brokerId = input.get("brokerId") != null ? (String) input.get("brokerId") : null;
        String baseTopic = input.get("baseTopic") != null ? (String) input.get("baseTopic") : null;
        String topic = input.get("topic") != null ? (String) input.get("topic") : null;
        // qos is cast to String. A JSON number under this key fails the cast, and the whole parse
        // returns null.
        String qos = input.get("qos") != null ? (String) input.get("qos") : null;
        String serviceId = input.get("serviceId") != null ? (String) input.get("serviceId") : null;
        String operationId = input.get("operationId") != null ? (String) input.get("operationId") : null;
        String pubSubId = input.get("pubSubId") != null ? (String) input.get("pubSubId") : null;
        String schema = input.get("schema") != null ? (String) input.get("schema") : null;
        String diagnosisAddress = input.get("diagnosisAddress") != null ? (String) input.get("diagnosisAddress") : null;
        boolean permissionGranted = input.get("permissionGranted") != null ? (Boolean) input.get("permissionGranted") : false;
        // apnType arrives as a Long and is narrowed to short the same way as pos, with 0 when
        // absent.
        short apnType = input.get("apnType") != null ? ((Long) input.get("apnType")).shortValue() : 0;
        // A missing extAuth defaults to SPIN, unlike parseHttpOperation, which leaves it unset.
        ExtAuthEnum extAuth = input.get("extAuth") != null ? ExtAuthEnum.valueOf((String) input.get("extAuth")) : ExtAuthEnum.SPIN;

        MqttOperation output = new MqttOperation(scope, authUser, brokerId, baseTopic, topic, qos, serviceId,
                operationId, pubSubId, schema, diagnosisAddress, permissionGranted,
                apnType, extAuth);

        return output;
    }

    @SuppressWarnings("unchecked")
    private BrokerType parseBrokerType(Map<String, Object> input) {
        if (input == null) {
            return null;
        }
        boolean hasData = false;
        BrokerType output = new BrokerType();

        if (null != input.get("cleanSession")) {
            hasData = true;
            output.setCleanSession((Boolean) input.get("cleanSession"));
        }

        if (null != input.get("id")) {
            hasData = true;
            output.setId((String) input.get("id"));
        }

        if (null != input.get("keepAlive")) {
            hasData = true;
            // keepAlive must be a whole JSON number, which Jetty returns as Long. A decimal would
            // arrive as Double and fail the cast.
            output.setKeepAlive((Long) input.get("keepAlive"));
        }

        if (null != input.get("url")) {
            hasData = true;
            output.setUrl((String) input.get("url"));
        }

        if (null != input.get("userName")) {
            hasData = true;
            output.setUserName((String) input.get("userName"));
        }

        if (hasData) {
            return output;
        }

        return null;
    }
}
