/*
 * Converts a BackendTransactionList to and from JSON, either as text through Jetty's JSON utility
 * or as a tree of maps, lists, strings and booleans. Serialization walks down from the list to
 * each transaction, its operations, the MQTT or HTTP operation type and the TLS attributes,
 * writing enums by constant name and skipping null fields. Parsing walks the same tree back,
 * filling plain model objects through setters and protobuf messages through builders, and each
 * nested level yields null when none of its known keys is present. The class has no fields, and
 * its four public entry points turn any exception into a printed stack trace and a null result.
 */
package coreservices.jsonconverter;

import coreservices.models.BackendOperation;
import coreservices.models.BackendTransaction;
import coreservices.models.BackendTransactionList;
import coreservices.util.JsonConverter;

import domain.backend.proto.TTVICTVehicleTransactionTypeListV1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * Every call works only on its argument and local variables, so results never depend on earlier
 * calls.
 */
public class BackendTransactionListJsonConverter implements JsonConverter {

    @Override
    public String toJsonString(Object obj) {
        try {
            // Jetty renders the LinkedHashMap, HashMap and List values built below as JSON objects
            // and arrays.
            return JSON.toString(serializeObject(obj));
        }
        catch (Exception ex) {
            // Failures such as a ClassCastException from an argument that is not a
            // BackendTransactionList are swallowed here, so a null return is the only sign of
            // failure the caller gets.
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public Object fromJsonString(String json) {
        try {
            // The top level must be a JSON object; Jetty parses arrays into Object[], so a
            // top-level array fails this cast and the method returns null.
            Map<String, Object> jsonMap = (Map<String, Object>)JSON.parse(json);
            return parseJson(jsonMap);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public Map<String, Object> toJsonMap(Object obj) {
        try {
            // Returns the same tree toJsonString would render, letting a caller place it inside a
            // larger map before writing it.
            return serializeObject(obj);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public Object fromJsonMap(Map<String, Object> json) {
        try {
            // Arrays must arrive as Object[], the shape Jetty's parser produces; a map whose list
            // fields hold java.util.List values, such as one built by toJsonMap, fails those casts
            // and the result is null.
            return parseJson(json);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the model's getValidAndInvalidTransactions map and writes it under the key
     * "backendTransactionMap"; when that map is null the key is left out and the result is an
     * empty object, {}.
     */
    private Map<String, Object> serializeObject(Object input) {
        if (input == null) {
            return null;
        }
        BackendTransactionList model = (BackendTransactionList)input;
        Map<String, Object> output = new LinkedHashMap<String, Object>();
        Map<String, BackendTransaction> backendTransactionMap = model.getValidAndInvalidTransactions();
        if (null != backendTransactionMap) {
            // A HashMap, so transactions are not written in any set order, unlike the fields
            // inside each transaction, which keep insertion order.
            Map<String, Map<String, Object>> map = new HashMap<String, Map<String, Object>>();
            Map<String, BackendTransaction> modelMap = backendTransactionMap;
            for (String key : modelMap.keySet()) {
                // A null transaction stays a null entry under its key, because
                // serializeBackendTransaction returns null for null input.
                map.put(key, serializeBackendTransaction(modelMap.get(key)));
            }
            output.put("backendTransactionMap", map);
        }
        return output;
    }

    /**
     * Enums are written by name(), enum lists become lists of names, and operations recurse.
     * activationState, availableInVtatl and availableInVttl are written without a null check, so
     * they appear in every transaction; for example, with only transactionId "t1" set and all
     * three flags false the result is
     * {"transactionId":"t1","activationState":false,"availableInVtatl":false,"availableInVttl":false}.
     */
    private Map<String, Object> serializeBackendTransaction(Object input) {
        if (input == null) {
            return null;
        }
        BackendTransaction model = (BackendTransaction)input;
        Map<String, Object> output = new LinkedHashMap<String, Object>();
        if (null != model.getOruCategory()) {
            output.put("oruCategory", model.getOruCategory().name());
        }
        if (null != model.getConnectionState()) {
            output.put("connectionState", model.getConnectionState());
        }
        if (null != model.getTransactionId()) {
            output.put("transactionId", model.getTransactionId());
        }
        output.put("activationState", model.getActivationState());
        if (null != model.getPrivacyGroupList()) {
            List<String> list = new ArrayList<String>();
            List<TTVICTVehicleTransactionTypeListV1.PrivacyGroup> modelList = (List<TTVICTVehicleTransactionTypeListV1.PrivacyGroup>)model.getPrivacyGroupList();
            for (TTVICTVehicleTransactionTypeListV1.PrivacyGroup element : modelList) {
                list.add(element.name());
            }
            output.put("privacyGroupList", list);
        }
        if (null != model.getOperationList()) {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            List<BackendOperation> modelList = (List<BackendOperation>)model.getOperationList();
            for (BackendOperation element : modelList) {
                // A null element yields a null entry, because serializeBackendOperation returns
                // null for null input.
                list.add(serializeBackendOperation(element));
            }
            output.put("operationList", list);
        }
        if (null != model.getWanInterface()) {
            output.put("wanInterface", model.getWanInterface().name());
        }
        if (null != model.getDisabledReasons()) {
            List<String> list = new ArrayList<String>();
            List<BackendTransaction.DisabledReason> modelList = (List<BackendTransaction.DisabledReason>)model.getDisabledReasons();
            for (BackendTransaction.DisabledReason element : modelList) {
                list.add(element.name());
            }
            output.put("disabledReasons", list);
        }
        output.put("availableInVtatl", model.isAvailableInVtatl());
        output.put("availableInVttl", model.isAvailableInVttl());
        return output;
    }

    /**
     * Writes the id plus whichever of the MQTT and HTTP types is non-null; both checks are
     * independent, so both may appear in one operation.
     */
    private Map<String, Object> serializeBackendOperation(Object input) {
        if (input == null) {
            return null;
        }
        BackendOperation model = (BackendOperation)input;
        Map<String, Object> output = new LinkedHashMap<String, Object>();
        if (null != model.getOperationTypeId()) {
            output.put("operationTypeId", model.getOperationTypeId());
        }
        if (null != model.getMqttOperationType()) {
            output.put("mqttOperationType", serializeMqttOperationType(model.getMqttOperationType()));
        }
        if (null != model.getHttpOperationType()) {
            output.put("httpOperationType", serializeHttpOperationType(model.getHttpOperationType()));
        }
        return output;
    }

    /**
     * deprecatedIsAlwaysOnOperation is written without a check; the other fields are written only
     * when non-null, the direction by its enum name.
     */
    private Map<String, Object> serializeMqttOperationType(Object input) {
        if (input == null) {
            return null;
        }
        TTVICTVehicleTransactionTypeListV1.MqttOperationType model = (TTVICTVehicleTransactionTypeListV1.MqttOperationType)input;
        Map<String, Object> output = new LinkedHashMap<String, Object>();
        if (null != model.getDeprecatedBrokerId()) {
            output.put("deprecatedBrokerId", model.getDeprecatedBrokerId());
        }
        if (null != model.getMqttTopic()) {
            output.put("mqttTopic", model.getMqttTopic());
        }
        output.put("deprecatedIsAlwaysOnOperation", model.getDeprecatedIsAlwaysOnOperation());
        if (null != model.getMqttDirection()) {
            output.put("mqttDirection", model.getMqttDirection().name());
        }
        return output;
    }

    /**
     * The key "allowedTargetHostAndPort" carries the list returned by
     * getAllowedTargetHostAndPortList, and the parser reads the same key back.
     */
    private Map<String, Object> serializeHttpOperationType(Object input) {
        if (input == null) {
            return null;
        }
        TTVICTVehicleTransactionTypeListV1.HttpOperationType model = (TTVICTVehicleTransactionTypeListV1.HttpOperationType)input;
        Map<String, Object> output = new LinkedHashMap<String, Object>();
        if (null != model.getUrl()) {
            output.put("url", model.getUrl());
        }
        if (null != model.getAuthlevel()) {
            output.put("authlevel", model.getAuthlevel().name());
        }
        if (null != model.getRequiredTokenScope()) {
            output.put("requiredTokenScope", model.getRequiredTokenScope());
        }
        if (null != model.getAllowedTargetHostAndPortList()) {
            output.put("allowedTargetHostAndPort", model.getAllowedTargetHostAndPortList());
        }
        // Protobuf getters return a default instance rather than null for an unset message field,
        // so the has-method is what keeps an unset TLS block out of the output.
        if (model.hasTlsAuthenticationAttributes()) {
            output.put("tlsAuthenticationAttributes", serializeTLSAuthenticationAttributes(model.getTlsAuthenticationAttributes()));
        }
        return output;
    }

    /**
     * Writes the TLS mode by name and the server and client sub-objects, each only when the
     * message reports it as set.
     */
    private Map<String, Object> serializeTLSAuthenticationAttributes(Object input) {
        if (input == null) {
            return null;
        }
        TTVICTVehicleTransactionTypeListV1.TLSAuthenticationAttributes model = (TTVICTVehicleTransactionTypeListV1.TLSAuthenticationAttributes)input;
        Map<String, Object> output = new LinkedHashMap<String, Object>();
        if (null != model.getVehicleIntegrationTlsMode()) {
            output.put("vehicleIntegrationTlsMode", model.getVehicleIntegrationTlsMode().name());
        }
        if (model.hasTlsServerAuthenticationAttributes()) {
            output.put("tlsServerAuthenticationAttributes", serializeTLSServerAuthenticationAttributes(model.getTlsServerAuthenticationAttributes()));
        }
        if (model.hasTlsClientAuthenticationAttributes()) {
            output.put("tlsClientAuthenticationAttributes", serializeTLSClientAuthenticationAttributes(model.getTlsClientAuthenticationAttributes()));
        }
        return output;
    }

    /**
     * certificateRevocationCheck is always written; the pin list goes under "hpkpSha256Hashes",
     * without the List suffix of its getter.
     */
    private Map<String, Object> serializeTLSServerAuthenticationAttributes(Object input) {
        if (input == null) {
            return null;
        }
        TTVICTVehicleTransactionTypeListV1.TLSServerAuthenticationAttributes model = (TTVICTVehicleTransactionTypeListV1.TLSServerAuthenticationAttributes)input;
        Map<String, Object> output = new LinkedHashMap<String, Object>();
        if (null != model.getTrustStoreId()) {
            output.put("trustStoreId", model.getTrustStoreId());
        }
        if (null != model.getTimeTrustLevel()) {
            output.put("timeTrustLevel", model.getTimeTrustLevel().name());
        }
        output.put("certificateRevocationCheck", model.getCertificateRevocationCheck());
        if (null != model.getHpkpSha256HashesList()) {
            output.put("hpkpSha256Hashes", model.getHpkpSha256HashesList());
        }
        return output;
    }

    /**
     * Produces either {"clientKeyId":NAME} or, when the getter returns null, an empty object.
     */
    private Map<String, Object> serializeTLSClientAuthenticationAttributes(Object input) {
        if (input == null) {
            return null;
        }
        TTVICTVehicleTransactionTypeListV1.TLSClientAuthenticationAttributes model = (TTVICTVehicleTransactionTypeListV1.TLSClientAuthenticationAttributes)input;
        Map<String, Object> output = new LinkedHashMap<String, Object>();
        if (null != model.getClientKeyId()) {
            output.put("clientKeyId", model.getClientKeyId().name());
        }
        return output;
    }

    /**
     * hasData starts true and nothing sets it to false, so any non-null map yields a
     * BackendTransactionList; {} gives one with no transaction map set.
     */
    private BackendTransactionList parseJson(Map<String, Object> input) {
        if (input == null) {
            return null;
        }
        boolean hasData = true;
        BackendTransactionList output = new BackendTransactionList();
        if (null != input.get("backendTransactionMap")) {
            hasData = true;
            Map<String, BackendTransaction> map = new HashMap<String, BackendTransaction>();
            // Each value must be a JSON object; any other value fails the cast inside the loop and
            // the public method returns null.
            Map<String, Object> inputMap = (Map<String, Object>)input.get("backendTransactionMap");
            for (String key : inputMap.keySet()) {
                // A transaction object with no known keys parses to null, so {"a":{}} stores key
                // "a" mapped to null.
                map.put(key, parseBackendTransaction((Map<String, Object>)inputMap.get(key)));
            }
            output.setBackendTransactionMap(map);
        }
        return hasData ? output : null;
    }

    /**
     * Each recognized, non-null key sets hasData and its field; absent keys leave the fresh
     * object's defaults. An object with none of the ten keys gives null instead of an empty
     * transaction.
     */
    private BackendTransaction parseBackendTransaction(Map<String, Object> input) {
        if (input == null) {
            return null;
        }
        boolean hasData = false;
        BackendTransaction output = new BackendTransaction();
        if (null != input.get("oruCategory")) {
            hasData = true;
            // Enum.valueOf needs the exact constant name written by name(); an unknown or
            // differently cased name throws IllegalArgumentException, which aborts the whole parse
            // to null.
            output.setOruCategory(Enum.valueOf(TTVICTVehicleTransactionTypeListV1.OruCategory.class, (String)input.get("oruCategory")));
        }
        if (null != input.get("connectionState")) {
            hasData = true;
            output.setConnectionState((String)input.get("connectionState"));
        }
        if (null != input.get("transactionId")) {
            hasData = true;
            output.setTransactionId((String)input.get("transactionId"));
        }
        if (null != input.get("activationState")) {
            hasData = true;
            // Jetty parses JSON true and false as Boolean, so the cast holds for real booleans; a
            // quoted "true" fails it.
            output.setActivationState((Boolean)input.get("activationState"));
        }
        if (null != input.get("privacyGroupList")) {
            hasData = true;
            List<TTVICTVehicleTransactionTypeListV1.PrivacyGroup> list = new ArrayList<TTVICTVehicleTransactionTypeListV1.PrivacyGroup>();
            // Every element must be a string naming a PrivacyGroup constant, matched the same way
            // as the single enums above.
            Object[] array = (Object[])input.get("privacyGroupList");
            for (int i = 0; i < array.length; i++) {
                list.add(Enum.valueOf(TTVICTVehicleTransactionTypeListV1.PrivacyGroup.class, (String)array[i]));
            }
            output.setPrivacyGroupList(list);
        }
        if (null != input.get("operationList")) {
            hasData = true;
            List<BackendOperation> list = new ArrayList<BackendOperation>();
            Object[] array = (Object[])input.get("operationList");
            for (int i = 0; i < array.length; i++) {
                // Each element is cast to a map; a JSON null element passes the cast and becomes a
                // null entry, since parseBackendOperation returns null for null input.
                list.add(parseBackendOperation((Map<String, Object>)array[i]));
            }
            output.setOperationList(list);
        }
        if (null != input.get("wanInterface")) {
            hasData = true;
            output.setWanInterface(Enum.valueOf(TTVICTVehicleTransactionTypeListV1.WanInterface.class, (String)input.get("wanInterface")));
        }
        if (null != input.get("disabledReasons")) {
            hasData = true;
            List<BackendTransaction.DisabledReason> list = new ArrayList<BackendTransaction.DisabledReason>();
            Object[] array = (Object[])input.get("disabledReasons");
            for (int i = 0; i < array.length; i++) {
                // Names are matched against BackendTransaction.DisabledReason, the model's own
                // enum rather than the protobuf enums.
                list.add(Enum.valueOf(BackendTransaction.DisabledReason.class, (String)array[i]));
            }
            output.setDisabledReasons(list);
        }
        if (null != input.get("availableInVtatl")) {
            hasData = true;
            output.setAvailableInVtatl((Boolean)input.get("availableInVtatl"));
        }
        if (null != input.get("availableInVttl")) {
            hasData = true;
            output.setAvailableInVttl((Boolean)input.get("availableInVttl"));
        }
        return hasData ? output : null;
    }

    /**
     * Sets the id and each operation type that is present; a map holding none of the three keys
     * gives null.
     */
    private BackendOperation parseBackendOperation(Map<String, Object> input) {
        if (input == null) {
            return null;
        }
        boolean hasData = false;
        BackendOperation output = new BackendOperation();
        if (null != input.get("operationTypeId")) {
            hasData = true;
            output.setOperationTypeId((String)input.get("operationTypeId"));
        }
        if (null != input.get("mqttOperationType")) {
            hasData = true;
            output.setMqttOperationType(parseMqttOperationType((Map<String, Object>)input.get("mqttOperationType")));
        }
        if (null != input.get("httpOperationType")) {
            hasData = true;
            output.setHttpOperationType(parseHttpOperationType((Map<String, Object>)input.get("httpOperationType")));
        }
        return hasData ? output : null;
    }

    private TTVICTVehicleTransactionTypeListV1.MqttOperationType parseMqttOperationType(Map<String, Object> input) {
        if (input == null) {
            return null;
        }
        boolean hasData = false;
        // A fresh builder per call; fields are set only for keys that are present, and build()
        // runs only when at least one was.
        TTVICTVehicleTransactionTypeListV1.MqttOperationType.Builder output = TTVICTVehicleTransactionTypeListV1.MqttOperationType.newBuilder();
        if (null != input.get("deprecatedBrokerId")) {
            hasData = true;
            output.setDeprecatedBrokerId((String)input.get("deprecatedBrokerId"));
        }
        if (null != input.get("mqttTopic")) {
            hasData = true;
            output.setMqttTopic((String)input.get("mqttTopic"));
        }
        if (null != input.get("deprecatedIsAlwaysOnOperation")) {
            hasData = true;
            output.setDeprecatedIsAlwaysOnOperation((Boolean)input.get("deprecatedIsAlwaysOnOperation"));
        }
        if (null != input.get("mqttDirection")) {
            hasData = true;
            // The direction string must name an MqttDirection constant exactly, or the whole parse
            // returns null.
            output.setMqttDirection(Enum.valueOf(TTVICTVehicleTransactionTypeListV1.MqttDirection.class, (String)input.get("mqttDirection")));
        }
        return hasData ? output.build() : null;
    }

    private TTVICTVehicleTransactionTypeListV1.HttpOperationType parseHttpOperationType(Map<String, Object> input) {
        if (input == null) {
            return null;
        }
        boolean hasData = false;
        // Same pattern as the MQTT parser: fields are set on a fresh builder, and the message is
        // built only if some key was seen.
        TTVICTVehicleTransactionTypeListV1.HttpOperationType.Builder output = TTVICTVehicleTransactionTypeListV1.HttpOperationType.newBuilder();
        if (null != input.get("url")) {
            hasData = true;
            output.setUrl((String)input.get("url"));
        }
        if (null != input.get("authlevel")) {
            hasData = true;
            output.setAuthlevel(Enum.valueOf(TTVICTVehicleTransactionTypeListV1.Authlevel.class, (String)input.get("authlevel")));
        }
        if (null != input.get("requiredTokenScope")) {
            hasData = true;
            output.setRequiredTokenScope((String)input.get("requiredTokenScope"));
        }
        if (null != input.get("allowedTargetHostAndPort")) {
            hasData = true;
            List<String> list = new ArrayList<String>();
            // Each element must be a string; a non-string element fails the cast inside the loop.
            Object[] array = (Object[])input.get("allowedTargetHostAndPort");
            for (int i = 0; i < array.length; i++) {
                list.add((String)array[i]);
            }
            // addAll appends to the repeated field, which is empty on this fresh builder, so the
            // message ends up with exactly the parsed list.
            output.addAllAllowedTargetHostAndPort(list);
        }
        if (null != input.get("tlsAuthenticationAttributes")) {
            hasData = true;
            // The nested object is parsed by the same has-any-key rule, one level down.
            output.setTlsAuthenticationAttributes(parseTLSAuthenticationAttributes((Map<String, Object>)input.get("tlsAuthenticationAttributes")));
        }
        return hasData ? output.build() : null;
    }

    /**
     * Mirrors serializeTLSAuthenticationAttributes: the mode name, then the server and client
     * sub-objects, each parsed only when its key is present.
     */
    private TTVICTVehicleTransactionTypeListV1.TLSAuthenticationAttributes parseTLSAuthenticationAttributes(Map<String, Object> input) {
        if (input == null) {
            return null;
        }
        boolean hasData = false;
        TTVICTVehicleTransactionTypeListV1.TLSAuthenticationAttributes.Builder output = TTVICTVehicleTransactionTypeListV1.TLSAuthenticationAttributes.newBuilder();
        if (null != input.get("vehicleIntegrationTlsMode")) {
            hasData = true;
            output.setVehicleIntegrationTlsMode(Enum.valueOf(TTVICTVehicleTransactionTypeListV1.VehicleIntegrationTLSMode.class, (String)input.get("vehicleIntegrationTlsMode")));
        }
        if (null != input.get("tlsServerAuthenticationAttributes")) {
            hasData = true;
            output.setTlsServerAuthenticationAttributes(parseTLSServerAuthenticationAttributes((Map<String, Object>)input.get("tlsServerAuthenticationAttributes")));
        }
        if (null != input.get("tlsClientAuthenticationAttributes")) {
            hasData = true;
            output.setTlsClientAuthenticationAttributes(parseTLSClientAuthenticationAttributes((Map<String, Object>)input.get("tlsClientAuthenticationAttributes")));
        }
        return hasData ? output.build() : null;
    }

    /**
     * Reads the four server fields; the pin list is copied element by element from the Object[]
     * Jetty produces.
     */
    private TTVICTVehicleTransactionTypeListV1.TLSServerAuthenticationAttributes parseTLSServerAuthenticationAttributes(Map<String, Object> input) {
        if (input == null) {
            return null;
        }
        boolean hasData = false;
        TTVICTVehicleTransactionTypeListV1.TLSServerAuthenticationAttributes.Builder output = TTVICTVehicleTransactionTypeListV1.TLSServerAuthenticationAttributes.newBuilder();
        if (null != input.get("trustStoreId")) {
            hasData = true;
            output.setTrustStoreId((String)input.get("trustStoreId"));
        }
        if (null != input.get("timeTrustLevel")) {
            hasData = true;
            output.setTimeTrustLevel(Enum.valueOf(TTVICTVehicleTransactionTypeListV1.TimeTrustLevel.class, (String)input.get("timeTrustLevel")));
        }
        if (null != input.get("certificateRevocationCheck")) {
            hasData = true;
            // Must be a JSON boolean, since Jetty yields Boolean only for true or false.
            output.setCertificateRevocationCheck((Boolean)input.get("certificateRevocationCheck"));
        }
        if (null != input.get("hpkpSha256Hashes")) {
            hasData = true;
            List<String> list = new ArrayList<String>();
            Object[] array = (Object[])input.get("hpkpSha256Hashes");
            // A non-string element throws ClassCastException here, which the public method turns
            // into a null result.
            for (int i = 0; i < array.length; i++) {
                list.add((String)array[i]);
            }
            output.addAllHpkpSha256Hashes(list);
        }
        return hasData ? output.build() : null;
    }

    /**
     * The only field is clientKeyId, so {} or a map with other keys gives null rather than an
     * empty message.
     */
    private TTVICTVehicleTransactionTypeListV1.TLSClientAuthenticationAttributes parseTLSClientAuthenticationAttributes(Map<String, Object> input) {
        if (input == null) {
            return null;
        }
        boolean hasData = false;
        TTVICTVehicleTransactionTypeListV1.TLSClientAuthenticationAttributes.Builder output = TTVICTVehicleTransactionTypeListV1.TLSClientAuthenticationAttributes.newBuilder();
        if (null != input.get("clientKeyId")) {
            hasData = true;
            // The name must match a ClientKeyId constant exactly, as written by name() during
            // serialization.
            output.setClientKeyId(Enum.valueOf(TTVICTVehicleTransactionTypeListV1.ClientKeyId.class, (String)input.get("clientKeyId")));
        }
        return hasData ? output.build() : null;
    }
}
