/*
 * Converts between the key value store's objects and plain maps, and builds response and item
 * objects. createResponseFromUpdateKeyCode turns a numeric code into a KvsResponseObject with
 * status and message, and kvsResponseObjToMap flattens that into a map. mapToKvsItemObject and
 * kvsItemObjectToMap convert items in both directions, copying only fields that are present or
 * non-null. copyJobItemObj and buildNewKvsItemObjFromJob make new items from a job item's payload
 * plus identity taken from an existing item or built from the name.
 */
package coreservices.keyvaluestore;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP REST and KvsItemObject utility methods.
 *
 */
public class KeyValueStoreUtil {

    /**
     * The given code is stored first and then picks status and message; for example 201 gives code
     * 201, status "ok" and no message, while 403 gives status "error" with the not-logged-in text.
     * Any code not listed, such as 500, gets "Unknown Error from backend".
     */
    public static KvsResponseObject createResponseFromUpdateKeyCode(int res) {

        KvsResponseObject response = new KvsResponseObject();

        response.setCode(res);

        switch (res) {

            case KeyValueStoreConsts.RESPONSECODE_OK_CREATED:
                response.setStatus(KeyValueStoreConsts.OK_STATUS);
                break;

            case KeyValueStoreConsts.RESPONSECODE_OK:
                response.setStatus(KeyValueStoreConsts.OK_STATUS);
                break;

            case KeyValueStoreConsts.RESPONSECODE_NOK_KEYORUSEREMPTY:
                response.setStatus(KeyValueStoreConsts.ERROR_STATUS);
                response.setMessage("Key or User to save is empty");
                break;

            case KeyValueStoreConsts.RESPONSECODE_NOK_WRONGUSER:
                response.setStatus(KeyValueStoreConsts.ERROR_STATUS);
                response.setMessage("Invalid request: User not logged in or key is empty");
                break;

            case KeyValueStoreConsts.RESPONSECODE_NOK_INVALID:
                response.setStatus(KeyValueStoreConsts.ERROR_STATUS);
                response.setMessage(
                        "Invalid Backend response: Invalid URL or user unknown or wrong message type");
                break;
            case KeyValueStoreConsts.RESPONSECODE_NOK_TIMEOUT:
                response.setStatus(KeyValueStoreConsts.ERROR_STATUS);
                response.setMessage("Gateway Timeout");
                break;
            // Code 0 is the one case where the stored code is replaced, here with 504, so callers
            // never see 0 in the response.
            case KeyValueStoreConsts.RESPONSECODE_NOK_ERROR:
                response.setCode(KeyValueStoreConsts.RESPONSECODE_NOK_TIMEOUT);
                response.setStatus(KeyValueStoreConsts.ERROR_STATUS);
                response.setMessage("Gateway Timeout");
                break;

            default:
                response.setStatus(KeyValueStoreConsts.ERROR_STATUS);
                response.setMessage("Unknown Error from backend");
                break;
        }

        return response;

    }

    /**
     * Returns null for a null or empty map; otherwise only the keys present are copied, each
     * through toString, so a map holding just "name" yields an item with only its name set.
     */
    public static KvsItemObject mapToKvsItemObject(Map<String, Object> kvsItemObjMap) {

        if (kvsItemObjMap == null || kvsItemObjMap.isEmpty()) {
            return null;
        }

        KvsItemObject kvsItemObj = new KvsItemObject();

        if (kvsItemObjMap.containsKey("owner")) {
            kvsItemObj.setOwner(kvsItemObjMap.get("owner").toString());
        }

        if (kvsItemObjMap.containsKey("value")) {
            kvsItemObj.setValue(kvsItemObjMap.get("value").toString());
        }

        if (kvsItemObjMap.containsKey("id")) {
            kvsItemObj.setId(kvsItemObjMap.get("id").toString());
        }
        if (kvsItemObjMap.containsKey("name")) {
            kvsItemObj.setName(kvsItemObjMap.get("name").toString());
        }
        if (kvsItemObjMap.containsKey("uri")) {
            kvsItemObj.setUri(kvsItemObjMap.get("uri").toString());
        }

        if (kvsItemObjMap.containsKey("upToDate")) {
            // This entry is cast rather than converted, so it must hold a Boolean.
            kvsItemObj.setUpToDate((Boolean) kvsItemObjMap.get("upToDate"));
        }

        if (kvsItemObjMap.containsKey("newJobFromBackend")) {
            kvsItemObj.setNewJobFromBackend(kvsItemObjMap.get("newJobFromBackend").toString());
        }
        return kvsItemObj;
    }

    /**
     * Only non-null fields become entries, so a response with just code 201 and status "ok" turns
     * into a two-entry map; a null response gives null.
     */
    public static Map<String, Object> kvsResponseObjToMap(KvsResponseObject kvsRespObj) {

        if (kvsRespObj == null) {
            return null;
        }

        Map<String, Object> respObjMap = new HashMap<>();

        if (kvsRespObj.getCode() != null) {
            respObjMap.put("code", kvsRespObj.getCode());
        }
        if (kvsRespObj.getData() != null) {
            respObjMap.put("data", kvsRespObj.getData());
        }
        if (kvsRespObj.getMessage() != null) {
            respObjMap.put("message", kvsRespObj.getMessage());
        }
        if (kvsRespObj.getStatus() != null) {
            respObjMap.put("status", kvsRespObj.getStatus());
        }
        if (kvsRespObj.getTimestamp() != null) {
            respObjMap.put("timestamp", kvsRespObj.getTimestamp());
        }

        return respObjMap;
    }

    /**
     * Only seven fields are written, again skipping nulls; userId, deviceId, deviceType, updatedOn
     * and transactionId are never put into the map, so mapToKvsItemObject cannot restore them from
     * it.
     */
    public static Map<String, Object> kvsItemObjectToMap(KvsItemObject kvsItemObj) {

        if (kvsItemObj == null) {
            return null;
        }

        Map<String, Object> respObjMap = new HashMap<>();

        if (kvsItemObj.getId() != null) {
            respObjMap.put("id", kvsItemObj.getId());
        }
        if (kvsItemObj.getUpToDate() != null) {
            respObjMap.put("upToDate", kvsItemObj.getUpToDate());
        }
        if (kvsItemObj.getName() != null) {
            respObjMap.put("name", kvsItemObj.getName());
        }
        if (kvsItemObj.getOwner() != null) {
            respObjMap.put("owner", kvsItemObj.getOwner());
        }
        if (kvsItemObj.getUri() != null) {
            respObjMap.put("uri", kvsItemObj.getUri());
        }
        if (kvsItemObj.getValue() != null) {
            respObjMap.put("value", kvsItemObj.getValue());
        }
        if (kvsItemObj.getNewJobFromBackend() != null) {
            respObjMap.put("newJobFromBackend", kvsItemObj.getNewJobFromBackend());
        }

        return respObjMap;
    }
    /**
     * Identity fields (id, name, owner, uri, userId) come from sourceObj and payload fields
     * (value, device, updatedOn, transactionId) from jobObj; upToDate is always true and the flag
     * argument sets newJobFromBackend. Both objects must be non-null because their getters are
     * called directly.
     */
    public static KvsItemObject copyJobItemObj(KvsItemObject jobObj,KvsItemObject sourceObj, String newJobFromBackendFlag) {
        KvsItemObject resultObj = new KvsItemObject();
        resultObj.setId(sourceObj.getId());
        resultObj.setName(sourceObj.getName());
        resultObj.setOwner(sourceObj.getOwner());
        resultObj.setUri(sourceObj.getUri());
        resultObj.setUserId(sourceObj.getUserId());
        resultObj.setNewJobFromBackend(newJobFromBackendFlag);
        resultObj.setUpToDate(true);
        resultObj.setValue(jobObj.getValue());
        resultObj.setDeviceId(jobObj.getDeviceId());
        resultObj.setDeviceType(jobObj.getDeviceType());
        resultObj.setUpdatedOn(jobObj.getUpdatedOn());
        resultObj.setTransactionId(jobObj.getTransactionId());

        return resultObj;
    }

    /**
     * The id is derived from the job's name with KvsUuidType5 under NAMESPACE_KVS, and the uri is
     * the items prefix followed by that id. Owner, flag and upToDate come from the arguments;
     * userId, name and payload fields come from the job item.
     */
    static KvsItemObject buildNewKvsItemObjFromJob(KvsItemObject jobItemObj, String owner, String newJobFromBackend, boolean upToDate) {
        KvsItemObject kvsObj = new KvsItemObject();

        kvsObj.setUserId(jobItemObj.getUserId());
        kvsObj.setName(jobItemObj.getName());
        kvsObj.setId(
                KvsUuidType5.nameUUIDFromNamespaceAndString(KvsUuidType5.NAMESPACE_KVS, jobItemObj.getName()).toString());
        kvsObj.setUri("/onlinekvs/items/" + kvsObj.getId());
        kvsObj.setOwner(owner);
        kvsObj.setNewJobFromBackend(newJobFromBackend);
        kvsObj.setUpToDate(upToDate);
        kvsObj.setValue(jobItemObj.getValue());
        kvsObj.setDeviceId(jobItemObj.getDeviceId());
        kvsObj.setDeviceType(jobItemObj.getDeviceType());
        kvsObj.setUpdatedOn(jobItemObj.getUpdatedOn());
        kvsObj.setTransactionId(jobItemObj.getTransactionId());
        return kvsObj;
    }

}
