package coreservices.atc;

import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;
import coreservices.util.AtcPubSubIdMappings;
import coreservices.util.JsonConverter;

import domain.backend.atc.v1_0.models.error.ErrorMessage;
import domain.backend.mbb.v1.models.IValidatableObject;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.abstractjob.AbstractJob;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mitetec.os.Bundle;
import mitetec.util.Log;

public class AtcMessageUtil {
  private static final String LOG_TAG = AtcMessageUtil.class.getSimpleName();

  public static final String TID = "tid";
  public static final String TYPE = "type";
  public static final String ERROR_MSG_TYPE = "errorMessage";
  public static final String ERROR_MSG_PUBSUBID = "#ErrorMessage#";

  private static final String JOB_ID = "jobId";
  private static final String SESSION_ID = "sessionId";

  private static Integer sJobId = 0;
  private static final Map<Integer, String> sJobIdToTid = new ConcurrentHashMap<>();
  private static final Map<String, Integer> sTidToJobId = new ConcurrentHashMap<>();
  private static final Map<String, Long> sTidToSessionId = new ConcurrentHashMap<>();

  private static final Map<String, ICustomPubSubConverter> sCustomModelConversions = new HashMap<>();
  private static final Map<String, ICustomPubSubConverter> sCustomMapConversions = new HashMap<>();

  private static final List<String> sCustomIndicationPubSubIds = new ArrayList<>();
  // Values should not collide with tids anything that is not a uuid
  public static final String USE_NOTIFY_TOPIC = "#UseNotifyTopic#";

  /**
   * Converts a model object class to a Map object representing JSON that can be sent to atc to
   * publish
   *
   * @return a map for publish or null on fail
   */
  public static Map<String, Object> convertModelToMap(String pubSubId, Object objectToConvert,
      Bundle metadata, String logPrefix, boolean validate) {

    if (validate && objectToConvert instanceof IValidatableObject) {
      try {
        ((IValidatableObject) objectToConvert).validate();
      } catch (Exception e) {
        Log.e(LOG_TAG, logPrefix + " ERROR: validation exception for: " + objectToConvert
                .getClass().getName(), e);
        return null;
      }
    }

    Map<String, Object> messageMap;
    Class clazz = AtcPubSubIdMappings.getInstance().getJsonConverterClass(pubSubId);
    if (clazz != null) {
      JsonConverter jsonConverter;
      try {
        jsonConverter = (JsonConverter) clazz.newInstance();
      } catch (InstantiationException | IllegalAccessException e) {
        Log.e(LOG_TAG, logPrefix + " ERROR: convertModelToMap could not instantiate: "
            + clazz.getSimpleName());
        return null;
      }

      messageMap = jsonConverter.toJsonMap(objectToConvert);
      if (messageMap == null) {
        Log.e(LOG_TAG, logPrefix + " ERROR: model could not be converted to map: " + clazz
            .getSimpleName());
        return null;
      }
    } else if (!sCustomModelConversions.containsKey(pubSubId)) {
      Log.e(LOG_TAG, logPrefix + " ERROR: convertModelToMap no class found for schema: "
          + pubSubId);
      return null;
    } else {
      messageMap = new HashMap<>();
    }

    // Copy metadata
    if (metadata != null) {
      Iterator<String> it = metadata.getKeyIterator();
      while (it.hasNext()) {
        String key = it.next();
        if (!key.startsWith("#Meta#")) {
          String placeHldr;
          if (key.startsWith("$(") && key.length() > 3) {
            placeHldr = key.substring(2, key.length() - 1);
          } else if (key.startsWith("<") && key.length() > 2) {
            placeHldr = key.substring(1, key.length() - 1);
          } else {
            placeHldr = key;
          }
          messageMap.put(placeHldr, metadata.getString(key));
        } else if (key.startsWith("#Meta#RequestHeaders")) {
          try {
            Map<String, String> headers
                = (Map<String, String>) metadata.getObject("#Meta#RequestHeaders");
            messageMap.putAll(headers);
          } catch (ClassCastException | NullPointerException e) {
            Log.e(LOG_TAG, logPrefix + " ERROR: convertModelToMap could not copy headers to message map",
                e);
          }
        }
      }
    }

    // Custom conversion?
    if (sCustomModelConversions.containsKey(pubSubId)) {
      sCustomModelConversions.get(pubSubId).convertCustomValues(messageMap, objectToConvert,
          metadata);
    }

    // add defaults if not present
    if (!messageMap.containsKey(TYPE)) {
      messageMap.put(TYPE,
          AtcPubSubIdMappings.getInstance().getJsonMsgType(pubSubId));
    }
    // TODO: do we need empty tid's somewhere?
    if (!messageMap.containsKey(TID) || "".equals((String) messageMap.get(TID))) {
      int jobId = 0;
      if (messageMap.containsKey(SESSION_ID)) {
        Object o1 = messageMap.get(SESSION_ID);
        if (o1 instanceof Integer) {
          jobId = (int) messageMap.get(SESSION_ID);
        } else if (o1 instanceof Long) {
          jobId = ((Long) messageMap.get(SESSION_ID)).intValue();
        }
      } else {
        Object o2 = messageMap.get(JOB_ID);
        if (o2 instanceof Long) {
          jobId = ((Long) messageMap.get(JOB_ID)).intValue();
        }
      }
      String tId = AtcMessageUtil.getTransactionId(jobId);
      messageMap.put(TID, tId);
      if (messageMap.containsKey(SESSION_ID)) {
        messageMap.put(SESSION_ID, AtcMessageUtil.sTidToSessionId.get(tId));
      }
      if (jobId == 0 && sCustomIndicationPubSubIds.contains(pubSubId)) {
        messageMap.put(AtcMessageUtil.USE_NOTIFY_TOPIC, true);
      }
    }

    return messageMap;
  }

  public static Object convertMapToModel(String pubSubId, Map<String, Object> messageMap,
      String logPrefix, boolean validate) {
    return convertMapToModel(pubSubId, messageMap, null, logPrefix, validate);
  }

  public static Object convertMapToModel(String pubSubId, Map<String, Object> messageMap,
      Bundle metaData, String logPrefix, boolean validate) {
    Object object = null;

    Class clazz = AtcPubSubIdMappings.getInstance().getJsonConverterClass(pubSubId);
    Log.d(LOG_TAG, "convertMapToModel pubSubId=" + pubSubId + ", class=" + clazz);
    if (clazz != null && messageMap != null) {
      try {
        JsonConverter jsonConverter = (JsonConverter) clazz.newInstance();

        String tId = (String) messageMap.get(TID);
        boolean existingTid = tId != null && sTidToJobId.containsKey(tId);
        int jobId = getJobId(tId);
        Object obj = messageMap.get(SESSION_ID);
        if (obj instanceof Long && tId != null && tId.length() > 0) {
          sTidToSessionId.put(tId, (Long) obj);
          // Replace the session id by the job id
          messageMap.put(SESSION_ID, new Long(jobId));
        }

        object = jsonConverter.fromJsonMap(messageMap);

        if (object instanceof AbstractJob) {
          ((AbstractJob) object).setId(jobId);
          Log.d(LOG_TAG, "convertMapToModel tid: " + tId + " -> id: " + jobId);
        } else if (existingTid && object instanceof SynchronousResponse) {
          // Only an existing job gets a jobId
          ((SynchronousResponse) object).setJobId(jobId);
          Log.d(LOG_TAG, "convertMapToModel tid: " + tId + " -> id: " + jobId);
        }

        // Custom conversion?
        if (sCustomMapConversions.containsKey(pubSubId)) {
          validate = sCustomMapConversions.get(pubSubId).convertCustomValues(messageMap, object,
              metaData);
        }

        if (validate && object instanceof IValidatableObject) {
          try {
            ((IValidatableObject) object).validate();
          } catch (Exception e) {
            Log.e(LOG_TAG, logPrefix + " ERROR: validation failed for :\n" + object, e);
            object = null;
          }
        }
      } catch (InstantiationException | IllegalAccessException e) {
        Log.e(LOG_TAG, logPrefix + " ERROR: convertMapToModel could not instantiate: "
            + clazz.getSimpleName());
      }
    } else {
      Log.w(LOG_TAG, logPrefix + " convertMapToModel - no JsonConverterClass found");
    }
    if (object == null && metaData != null) {
      metaData.putInt("#Meta#ResponseHttpCode", 902);
    }
    return object;
  }

  public static void convertStatusCode(String requestPubSubId, Map<String, Object> messageMap,
      Bundle bundle) {
    // Custom conversion?
    if (sCustomMapConversions.containsKey(requestPubSubId)) {
      sCustomMapConversions.get(requestPubSubId).convertCustomValues(messageMap, null, bundle);
    }
  }

  private static final ICustomPubSubConverter sPscWifiControl = new ICustomPubSubConverter() {
    @Override
    public boolean convertCustomValues(Map<String, Object> payloadMap, Object model,
        Bundle metaData) {
      // Special for hotspot control
      payloadMap.put(TYPE, "wifiControl");
      return true;
    }
  };
  private static final ICustomPubSubConverter sPscWifiStatus = new ICustomPubSubConverter() {
    @Override
    public boolean convertCustomValues(Map<String, Object> payloadMap, Object model,
        Bundle metaData) {
      // Special for hotspot control
      payloadMap.put(TYPE, "wifiStatus");
      return true;
    }
  };

  private static final ICustomPubSubConverter sPscMonitoring = new ICustomPubSubConverter() {
    @Override
    public boolean convertCustomValues(Map<String, Object> payloadMap, Object model,
        Bundle metaData) {
      String errorCode = (String) payloadMap.getOrDefault("errorCode", "error");
      payloadMap.remove("errorCode");
      if ("noError".equals(errorCode)) {
        payloadMap.put("resultCode", "0");
        payloadMap.put(TYPE, "success");
      } else {
        payloadMap.put("resultCode", errorCode);
        payloadMap.put(TYPE, "error");
      }
      return true;
    }
  };

  private static final ICustomPubSubConverter sPscVehicleTracking = new ICustomPubSubConverter() {
    @Override
    public boolean convertCustomValues(Map<String, Object> payloadMap, Object model,
        Bundle metaData) {
      String errorCode = (String) payloadMap.getOrDefault("errorCode", "error");
      payloadMap.remove("errorCode");
      if ("noError".equals(errorCode)) {
        payloadMap.put(TYPE, "success");
      } else {
        payloadMap.put(TYPE, "error");
        payloadMap.put("resultCode", errorCode);
      }
      return true;
    }
  };

  private static final ICustomPubSubConverter sPscLockResult = new ICustomPubSubConverter() {
    @Override
    public boolean convertCustomValues(Map<String, Object> payloadMap, Object model,
        Bundle metaData) {
      String status = (String) payloadMap.get("rluResult");
      if ("01".equals(status)) {
        payloadMap.put(TYPE, "success");
      } else {
        payloadMap.put(TYPE, "error");
      }
      return true;
    }
  };

  private static final ICustomPubSubConverter sServiceListResponse = new ICustomPubSubConverter() {
    @Override
    public boolean convertCustomValues(Map<String, Object> payloadMap, Object model, Bundle bundle) {
      if (bundle != null) {
        if (payloadMap.containsKey("ETag") && bundle
            .containsKey("#Meta#ResponseHeaders")) {
          ((Map<String, String>) bundle.getObject("#Meta#ResponseHeaders"))
              .put("ETag", (String) payloadMap.get("ETag"));
        }
        if ("serviceListNoChange".equals(payloadMap.get("slResponseCode"))) {
          bundle.putInt("#Meta#ResponseHttpCode", 304);
          return false;
        } else if ("installedBaseUnknown".equals(payloadMap.get("slResponseCode"))) {
          bundle.putInt("#Meta#ResponseHttpCode", 404);
          return false;
        }
      }
      return true;
    }
  };

  private static final ICustomPubSubConverter sErrorMessage = new ICustomPubSubConverter() {
    @Override
    public boolean convertCustomValues(Map<String, Object> payloadMap, Object model, Bundle bundle) {
      // the backend's error code is the status of the refused request
      if (bundle != null && model instanceof ErrorMessage) {
        bundle.putInt("#Meta#ResponseHttpCode", ((ErrorMessage) model).getErrorCode());
      }
      return true;
    }
  };

  private static final ICustomPubSubConverter sOruVehicleConfigHashRequestReturnCode = new ICustomPubSubConverter() {
    @Override
    public boolean convertCustomValues(Map<String, Object> payloadMap, Object model, Bundle bundle) {
      if (bundle != null) {

        if (payloadMap.containsKey("resultsCode")) {
          if (Long.valueOf(0).equals(payloadMap.get("resultsCode"))) {
            bundle.putInt("#Meta#ResponseHttpCode", 204);
          } else {
            bundle.putInt("#Meta#ResponseHttpCode", 404);
          }
        } else {
          bundle.putInt("#Meta#ResponseHttpCode", 902);
        }
      }
      return false;
    }
  };

  static {
    sCustomModelConversions.put(PubSubId.RemoteHotspotConfiguration.WLAN_HOTSPOT_CONFIG_CONTROL.toString(),
        sPscWifiControl);
    sCustomModelConversions.put(PubSubId.RemoteHotspotConfiguration.WLAN_HOTSPOT_CONFIG_STATUS.toString(),
        sPscWifiStatus);
    sCustomModelConversions.put(PubSubId.Geofencing.ERROR.toString(), sPscMonitoring);
    sCustomModelConversions.put(PubSubId.SpeedAlert.ERROR.toString(), sPscMonitoring);
    sCustomModelConversions.put(PubSubId.RemoteVehicleTracking.CLOUD_VEHICLE_TRACKING_ERROR.toString(),
        sPscVehicleTracking);
    sCustomModelConversions.put(PubSubId.ValetAlert.GEOFENCING_ERROR.toString(), sPscMonitoring);
    sCustomModelConversions.put(PubSubId.ValetAlert.SPEED_ALERT_ERROR.toString(), sPscMonitoring);
    sCustomModelConversions.put(PubSubId.RemoteLockUnlock.BACKEND_LOCK_RESULT.toString(), sPscLockResult);

    sCustomMapConversions.put(SystemPubSubId.CoreServiceManagemenet.SERVICE_LIST_RESPONSE.toString(),
        sServiceListResponse);
    sCustomMapConversions.put(SystemPubSubId.OnlineRemoteUpdate.VEHICLE_CONFIG_HASH_REPORT_REQUEST.toString(),
        sOruVehicleConfigHashRequestReturnCode);
    sCustomMapConversions.put(ERROR_MSG_PUBSUBID, sErrorMessage);

    sCustomIndicationPubSubIds.add(PubSubId.RemoteVehicleStatus.VEHICLE_STATUS.toString());
    sCustomIndicationPubSubIds.add(PubSubId.DealerMaintenanceScheduling.DEALER_MAINTENANCE_SCHEDULING_DATA.toString());
    sCustomIndicationPubSubIds.add(SystemPubSubId.CoreServices.COMMUNICATION_PARAMETER_REPORT.toString());
  }

  interface ICustomPubSubConverter {
    /**
     * @param model the model being converted, or null when only a status code is converted
     * @return whether the converted model should still be validated
     */
    boolean convertCustomValues(Map<String, Object> payloadMap, Object model, Bundle bundle);
  }

  public static synchronized int getJobId(String tId) {
    if (tId != null && tId.length() > 0) {
      if (sTidToJobId.containsKey(tId)) {
        return sTidToJobId.get(tId);
      }
      sJobId++;
      if (sJobId <= 0 || sJobId > 500) {
        sJobId = 1;
      }
      if (sJobIdToTid.containsKey(sJobId)) {
        sTidToJobId.remove(sJobIdToTid.get(sJobId));
        sTidToSessionId.remove(sJobIdToTid.get(sJobId));
      }
      sJobIdToTid.put(sJobId, tId);
      sTidToJobId.put(tId, sJobId);

      return sJobId;
    }
    return 0;
  }

  public static int getExistingJobId(String tId) {
    return sTidToJobId.getOrDefault(tId, 0);
  }

  public static String getTransactionId(int jobId) {
    return sJobIdToTid.getOrDefault(jobId, getTransactionId());
  }

  public static String getTransactionId() {
    return UUID.randomUUID().toString();
  }

  public static String getTypeForPubSubId(String pubsubId) {
    return AtcPubSubIdMappings.getInstance().getJsonMsgType(pubsubId);
  }
}
