/*
 * Collects five inputs for a vehicle installed-base report: modem identifiers, ECU capabilities,
 * the RnP-done flag, the CCP version and the supported operation IDs. Whenever one of them changes
 * and all are present, it builds the protobuf message, hashes it with SHA-256 and stores the hex
 * hash with the configuration manager. A backend request builds the same message with the hash
 * embedded and holds it. The held message is published on VEHICLE_INSTALLED_BASE only while that
 * topic's state is enabled, and the send is retried whenever that state changes. A clamp 15
 * false-to-true edge requests the full operation-ID list and forces the hash to be recomputed when
 * the list arrives.
 */
package coreservices.configuration;

import coreservices.codec.Codec;

import domain.backend.proto.TTVICOUploadVehicleInstalledBaseV1;
import domain.vehicle.v1.models.CcOperationId;
import domain.vehicle.v1.models.CcOperationIdList;
import domain.vehicle.v1.models.Null;
import domain.vehicle.v1.models.StatefulBool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import mitetec.os.Bundle;
import mitetec.os.ServiceManager;
import mitetec.telephony.PhoneStateListener;
import mitetec.telephony.TelephonyManager;
import mitetec.util.Log;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

import viwi.capabilitiesmanagement.v2_0_0.models.EcuCapabilityObject;
import viwi.common.v1_0.models.ViwiObject;

/**
 * Only one instance exists, obtained through getInstance; creating it registers all listeners at
 * once.
 */
class CapabilitiesManagementManager
{
   private final String LOG_TAG = "CapabilitiesManagementManager";

   private static CapabilitiesManagementManager sInstance = null;
   private IConfigurationManagerIntern mConfigurationManager;
   private TelephonyManager mTelephonyManager;
   /**
    * Owned by this instance and used both to subscribe to clamp 15 and operation-ID indications
    * and to publish requests and the installed-base message.
    */
   private MessageBroker mBroker = new MessageBroker();

   /**
    * This field, mSupportedOperations, mModemInfo, mIsRnPDone and mCcpVersionNumber are the five
    * inputs checked by isInstalledBaseDataReady; null or false means not yet received.
    */
   private List<EcuCapabilityObject> mEcuCapabilityObjects = null;
   private List<String> mSupportedOperations = null;
   private HashMap<String, String> mModemInfo = null;
   private boolean mIsRnPDone = false;
   /**
    * Pending message built by onVehicleInstalledBaseRequest; it is cleared after publication, so
    * each build is sent at most once.
    */
   private TTVICOUploadVehicleInstalledBaseV1 mInstalledBaseMsg = null;
   private String mCcpVersionNumber = null;

   /**
    * Last clamp 15 value, kept to detect the false-to-true edge.
    */
   private boolean mClamp15State = false;
   /**
    * Set on a clamp 15 rising edge so that the next operation-ID list recomputes the hash even if
    * the list is unchanged; cleared only once a hash is actually stored.
    */
   private boolean mIsHashUpdateRequired = false;

   /**
    * These defaults are written into every OperationType entry, because only the operation ID is
    * known here.
    */
   private static final TTVICOUploadVehicleInstalledBaseV1.OperationType.PayloadFormat DEFAULT_PAYLOAD_FORMAT = TTVICOUploadVehicleInstalledBaseV1.OperationType.PayloadFormat.PAYLOAD_FORMAT_UNKNOWN;
   private static final TTVICOUploadVehicleInstalledBaseV1.OperationType.SupportedWireframeCompression DEFAULT_WIREFRAME_COMPRESSION = TTVICOUploadVehicleInstalledBaseV1.OperationType.SupportedWireframeCompression.COMPRESSION_NONE;
   private static final String DEFAULT_SCHEMA_NAME = "";


   /**
    * Keys of the mModemInfo map, read back in prepareInstalledBaseMessage.
    */
   private static final String MODEM_MSISDN = "msisdn";
   private static final String MODEM_ICCID = "iccid";
   private static final String MODEM_IMEI = "imei";
   private static final String MODEM_IMSI = "imsi";
   private static final String MODEM_EUICCID = "euiccid";


   /**
    * Re-reads all modem identifiers on every SIM info indication and recomputes the hash if all
    * inputs are present; unlike the other inputs, no comparison with the previous values is made.
    */
   private PhoneStateListener mPhoneStateListener = new PhoneStateListener()
   {
      @Override
      public void simInfoIndication(String mccMnc)
      {
         super.simInfoIndication(mccMnc);
         mModemInfo = readModemInfo();

         if (isInstalledBaseDataReady())
         {
            onNewInstalledBaseDataAvailable();
         }

      }
   };

   private IPubSubTopicStateListener mInstalledBasePubSubStateListener = new IPubSubTopicStateListener()
   {
      @Override
      public void onStateChanged(Map<PubSubTopic, PubSubTopicState> pubSubMsgIdEnabledStateMap)
      {
         // Any state change of the watched topic retries the pending send;
         // sendInstalledBaseMessageToBackend itself checks whether the topic is enabled.
         sendInstalledBaseMessageToBackend();
      }
   };

   private MessageListener<StatefulBool> mClamp15Listener = new MessageListener<StatefulBool>()
   {
      @Override
      public void onMessage(PubSubTopic topic, StatefulBool message, Bundle metadata)
      {
         // Clamp 15 counts as on only when the value is true and the state is 0; for example,
         // value true with state 1 is treated as off.
         boolean clamp15 = message.getValue() && (message.getState() == 0);
         Log.i(LOG_TAG, "Received clamp15: " + clamp15);

         // Rising edge: request the full operation-ID list and force a hash update when it
         // arrives.
         if (!mClamp15State && clamp15)
         {
            mBroker.publish(SystemPubSubTopic.CoreServiceManagemenet.CAPABILITY_CACHE_ALL_OPERATIONIDS_REQ, new Null(), (Bundle) null);
            mIsHashUpdateRequired = true;
         }
         else if (mSupportedOperations == null && clamp15)
         {
            // While clamp 15 stays on and no list has been received yet, each clamp message
            // repeats the request, without forcing the hash.
            mBroker.publish(SystemPubSubTopic.CoreServiceManagemenet.CAPABILITY_CACHE_ALL_OPERATIONIDS_REQ, new Null(), (Bundle) null);
         }
         // Stored after the checks so that the edge test above compares against the previous
         // value.
         mClamp15State = clamp15;
      }
   };

   private CapabilitiesManagementManager()
   {
      // Field initializers, including the operation-ID listener declared at the end of the class,
      // run before this body, so every listener registered below is already non-null.
      mConfigurationManager = (IConfigurationManagerIntern) ServiceManager.getSystemServiceInterfaceEx("configurationService");

      // Only state changes of VEHICLE_INSTALLED_BASE reach the state listener.
      mConfigurationManager.addStateListener(mInstalledBasePubSubStateListener, Collections.singleton(SystemPubSubTopic.ECUInfo.VEHICLE_INSTALLED_BASE));
      mBroker.subscribe(PubSubTopic.Vehicle.CLAMP_15, mClamp15Listener);
      mBroker.subscribe(SystemPubSubTopic.CoreServiceManagemenet.CAPABILITY_CACHE_ALL_OPERATIONIDS_IND, mCapabilitiesCacheAllOperationIdsListener);
   }

   /**
    * Creates the instance on the first call; because the constructor subscribes, that first call
    * also starts listening.
    */
   public static CapabilitiesManagementManager getInstance()
   {
      if (sInstance == null)
      {
         sInstance = new CapabilitiesManagementManager();
      }
      return sInstance;
   }

   void onTelephonyManagerStarted(TelephonyManager telephonyManager)
   {
      Log.d(LOG_TAG, "onTelephonyManagerStarted()");

      // A null manager is ignored, which leaves modem info unset and the installed base not ready.
      if (telephonyManager != null)
      {
         // Must be assigned before readModemInfo, which reads through this field.
         mTelephonyManager = telephonyManager;

         mModemInfo = readModemInfo();
         // listen for SIM info indications
         telephonyManager.listen(mPhoneStateListener, 4096);
         updateInstalledBaseData();
      }
   }

   void onNewCapabilitiesAvailable(List<EcuCapabilityObject> ecuCapabilityObjectList)
   {
      Log.d(LOG_TAG, "onNewCapabilitiesAvailable()");
      if (ecuCapabilityObjectList == null)
      {
         return;
      }

      // Sorts the caller's list in place by name so that the equality check ignores arrival order;
      // this requires a mutable list, and the sorted list is kept by reference.
      ecuCapabilityObjectList.sort(Comparator.comparing(ViwiObject::getName));

      // The first non-null list always counts as a change, because the stored value starts as
      // null.
      if (!ecuCapabilityObjectList.equals(mEcuCapabilityObjects))
      {
         mEcuCapabilityObjects = ecuCapabilityObjectList;
         updateInstalledBaseData();
      }
      else
      {
         Log.i(LOG_TAG, "No change found in the installedBase's ECU Capabilities");
      }
   }


   synchronized void onRnPDone()
   {
      Log.d(LOG_TAG, "onRnPDone");
      // The flag is never reset, so each later call recomputes and stores the hash again.
      mIsRnPDone = true;
      updateInstalledBaseData();
   }

   private synchronized void onSupportedOperationsAvailable(CcOperationId[] ccOperationIdList)
   {
      if (ccOperationIdList == null)
      {
         return;
      }
      // Names are sorted and then deduplicated, so [b, a, b] becomes [a, b]; order and repeats in
      // the indication therefore do not change the hash.
      List<String> ccOperationIds = Arrays.stream(ccOperationIdList)
            .map(ccOperationId -> ccOperationId.getOperationIdName())
            .sorted(String::compareTo)
            .distinct()
            .collect(Collectors.toList());

      if (!ccOperationIds.equals(mSupportedOperations))
      {
         mSupportedOperations = ccOperationIds;
         updateInstalledBaseData();
      }
      else if (mIsHashUpdateRequired)
      {
         // The list is unchanged, but a clamp 15 rising edge was seen, so the hash is recomputed
         // anyway; if other inputs are still missing, the flag stays set.
         updateInstalledBaseData();
      }
      else
      {
         Log.i(LOG_TAG, "No change found in the installedBase's Supported Operations");
      }

   }

   synchronized void onNewCcpVersion(String ccpVersionNumber)
   {
      Log.d(LOG_TAG, "onNewCcpVersion: " + ccpVersionNumber);
      // A null version is ignored and logged as no change.
      if (ccpVersionNumber != null && !ccpVersionNumber.equals(mCcpVersionNumber))
      {
         mCcpVersionNumber = ccpVersionNumber;
         updateInstalledBaseData();
      }
      else
      {
         Log.i(LOG_TAG, "No change found in the installedBase's CCP Version");
      }
   }

   synchronized void onVehicleInstalledBaseRequest()
   {
      Log.d(LOG_TAG, "onVehicleInstalledBaseRequest");
      // If any input is missing, nothing is built and this request is dropped.
      if (isInstalledBaseDataReady())
      {
         TTVICOUploadVehicleInstalledBaseV1.Builder installedBaseMsgBuilder = TTVICOUploadVehicleInstalledBaseV1.newBuilder();
         prepareInstalledBaseMessage(installedBaseMsgBuilder);
         // buildPartial skips the required-field check, so the message can be serialized before
         // the hash field is set; for the same inputs this hash equals the one stored by
         // onNewInstalledBaseDataAvailable.
         String installedBaseHashValue = calculateInstalledBaseHashValue(installedBaseMsgBuilder.buildPartial());
         installedBaseMsgBuilder.setVehicleInstalledBaseHash(installedBaseHashValue);
         // Replaces any message still pending from an earlier request.
         mInstalledBaseMsg = installedBaseMsgBuilder.build();
         sendInstalledBaseMessageToBackend();
      }
   }

   /**
    * Common path for every input change: the hash is recomputed and stored only when all five
    * inputs are present.
    */
   private void updateInstalledBaseData()
   {
      if (isInstalledBaseDataReady())
      {
         onNewInstalledBaseDataAvailable();
      }
   }

   /**
    * Returns true only when all five inputs are present; otherwise it logs each missing one in a
    * fixed order, for example [RnP, CCP version] before those two arrive.
    */
   private boolean isInstalledBaseDataReady()
   {
      final boolean arePreconditionsTrue = mModemInfo != null && mEcuCapabilityObjects != null && mIsRnPDone
            && mCcpVersionNumber != null && mSupportedOperations != null;
      if (!arePreconditionsTrue)
      {
         final List<String> reasons = new LinkedList<>();
         if (!mIsRnPDone)
         {
            reasons.add("RnP");
         }
         if (mModemInfo == null)
         {
            reasons.add("Modem info");
         }
         if (mEcuCapabilityObjects == null)
         {
            reasons.add("ECU capabilities");
         }
         if (mCcpVersionNumber == null)
         {
            reasons.add("CCP version");
         }
         if (mSupportedOperations == null)
         {
            reasons.add("Supported Operations");
         }
         Log.d(LOG_TAG, "installedBase not ready due to unavailability of: " + reasons.toString());
      }
      return arePreconditionsTrue;
   }

   /**
    * Only the hash is stored with the configuration manager; the message itself is neither kept
    * nor sent here.
    */
   private void onNewInstalledBaseDataAvailable()
   {
      Log.d(LOG_TAG, "onNewInstalledBaseDataAvailable()");

      TTVICOUploadVehicleInstalledBaseV1.Builder installedBaseMsgBuilder = TTVICOUploadVehicleInstalledBaseV1.newBuilder();
      prepareInstalledBaseMessage(installedBaseMsgBuilder);

      String installedBaseHashValue = calculateInstalledBaseHashValue(installedBaseMsgBuilder.buildPartial());

      mConfigurationManager.setInstalledBaseHash(installedBaseHashValue);
      mIsHashUpdateRequired = false;
   }


   private void sendInstalledBaseMessageToBackend()
   {
      if (mInstalledBaseMsg != null)
      {
         // If the topic has no state, or the state is disabled, the message stays pending until
         // the state listener or a later request calls again.
         PubSubTopicState vehicleInstalledBase = mConfigurationManager.getState(SystemPubSubTopic.ECUInfo.VEHICLE_INSTALLED_BASE);
         if (vehicleInstalledBase != null && vehicleInstalledBase.isEnabled())
         {
            Log.d(LOG_TAG, "installedBase message with hash value =\n" + mInstalledBaseMsg);
            mBroker.publish(SystemPubSubTopic.ECUInfo.VEHICLE_INSTALLED_BASE, mInstalledBaseMsg, (Bundle) null);
            // Cleared after publishing so that a later state change does not send it again.
            mInstalledBaseMsg = null;
         }
      }
   }

   /**
    * Requires mTelephonyManager to be set; null identifiers become empty strings, so the map
    * always holds all five keys and the protobuf setters receive non-null strings.
    */
   private HashMap<String, String> readModemInfo()
   {
      Log.d(LOG_TAG, "Reading Modem Info");

      HashMap<String, String> modemInfo = new HashMap<>();
      String lineNumber = mTelephonyManager.getLine1Number();
      String simSerialNumber = mTelephonyManager.getSimSerialNumber();
      String deviceId = mTelephonyManager.getDeviceId();
      String subscriberId = mTelephonyManager.getSubscriberId();
      String simId = mTelephonyManager.getSimId();

      modemInfo.put(MODEM_MSISDN, lineNumber != null ? lineNumber : "");
      modemInfo.put(MODEM_ICCID, simSerialNumber != null ? simSerialNumber : "");
      modemInfo.put(MODEM_IMEI, deviceId != null ? deviceId : "");
      modemInfo.put(MODEM_IMSI, subscriberId != null ? subscriberId : "");
      modemInfo.put(MODEM_EUICCID, simId != null ? simId : "");

      Log.d(LOG_TAG, "Modem Info: ");

      // HashMap iteration order is unspecified, so the logged order of keys can vary.
      for (String key : modemInfo.keySet())
      {
         Log.d(LOG_TAG, key + " = " + modemInfo.get(key));
      }

      return modemInfo;
   }

   /**
    * Requires all inputs to be non-null, which callers ensure through isInstalledBaseDataReady;
    * because the ECU list and the operation IDs are both sorted upstream, the serialized bytes and
    * the hash stay stable for the same data.
    */
   private void prepareInstalledBaseMessage(TTVICOUploadVehicleInstalledBaseV1.Builder installedBaseMsgBuilder)
   {
      installedBaseMsgBuilder
            .setSimCardData(TTVICOUploadVehicleInstalledBaseV1.SIMCardData.newBuilder()
                  .setEuiccid(mModemInfo.get(MODEM_EUICCID))
                  .setIccid(mModemInfo.get(MODEM_ICCID))
                  .setImei(mModemInfo.get(MODEM_IMEI))
                  .setImsi(mModemInfo.get(MODEM_IMSI))
                  .setMsisdn(mModemInfo.get(MODEM_MSISDN))
                  .build())
            .addAllEcuPartitionData(convertEcuCapabilitiesToEcuDataType(mEcuCapabilityObjects))
            .addAllSupportedOperations(convertSupportedOperations(mSupportedOperations))
            .setCcpVersionNumber(mCcpVersionNumber);
   }

   private String calculateInstalledBaseHashValue(TTVICOUploadVehicleInstalledBaseV1 installedBaseWithNoHashValue)
   {
      final String hash;
      byte[] sha256ByteArray = null;
      String hashString = null;
      if (installedBaseWithNoHashValue != null)
      {
         // Hashes the serialized bytes through the Codec singleton.
         sha256ByteArray = Codec.sha256(installedBaseWithNoHashValue.toByteArray());
      }

      if (sha256ByteArray != null)
      {
         hashString = Codec.encodeHexString(sha256ByteArray);
      }

      // A null message or a null digest yields an empty string rather than null.
      hash = hashString != null ? hashString : "";

      Log.d(LOG_TAG, "installedBase hash value=\n" + hash);

      return hash;
   }

   private List<TTVICOUploadVehicleInstalledBaseV1.ECUPartitionData> convertEcuCapabilitiesToEcuDataType(List<EcuCapabilityObject> ecuCapabilityList)
   {
      // Creates one entry per capability in list order; the capability name becomes the
      // diagnostics address.
      List<TTVICOUploadVehicleInstalledBaseV1.ECUPartitionData> ecuDataTypeList = new ArrayList<>(ecuCapabilityList.size());
      for (EcuCapabilityObject ecuCapabilityObject : ecuCapabilityList)
      {
         ecuDataTypeList.add(TTVICOUploadVehicleInstalledBaseV1.ECUPartitionData.newBuilder()
               .setDiagnosticsAddress(ecuCapabilityObject.getName())
               .setPartNumber(ecuCapabilityObject.getPartNumber())
               .setSoftwareVersion(ecuCapabilityObject.getSoftwareVersion())
               .build());
      }
      return ecuDataTypeList;
   }

   private List<TTVICOUploadVehicleInstalledBaseV1.OperationType> convertSupportedOperations(List<String> supportedOperationIDs)
   {
      if (supportedOperationIDs == null)
      {
         // A null list yields no operations rather than an exception.
         return Collections.emptyList();
      }
      List<TTVICOUploadVehicleInstalledBaseV1.OperationType> operations = new ArrayList<>(supportedOperationIDs.size());
      for (String supportedOperationID : supportedOperationIDs)
      {
         operations.add(TTVICOUploadVehicleInstalledBaseV1.OperationType.newBuilder()
                             .setOperationTypeId(supportedOperationID)
                             .setPayloadFormat(DEFAULT_PAYLOAD_FORMAT)
                             .setPayloadSchemaName(DEFAULT_SCHEMA_NAME)
                             .setSupportedWireframeCompression(DEFAULT_WIREFRAME_COMPRESSION)
                             .build());
      }
      return operations;
   }


   private final MessageListener<Object> mCapabilitiesCacheAllOperationIdsListener = new MessageListener<Object>()
   {
      @Override
      public void onMessage(final PubSubTopic topic, final Object message, final Bundle metadata)
      {
         // The listener is typed Object, so the topic and then the payload type are checked; other
         // payloads are only logged.
         if (SystemPubSubTopic.CoreServiceManagemenet.CAPABILITY_CACHE_ALL_OPERATIONIDS_IND.equals(topic))
         {
            Log.d(LOG_TAG, "Received Capabilities Cache All Operations IDs " + message);
            if (message instanceof CcOperationIdList)
            {
               CcOperationId[] ccOperationIdList = ((CcOperationIdList) message).getOperationIdList();
               onSupportedOperationsAvailable(ccOperationIdList);
            }
         }
      }
   };

}
