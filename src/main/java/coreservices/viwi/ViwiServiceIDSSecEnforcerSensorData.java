/*
 * Keeps a process-wide, observable store of the IDS security enforcer sensor's ViWi resources: one
 * map per resource kind, keyed by UUID string, each seeded with a single default object. Reports
 * arrive as JSON on three pub/sub topics once subscribeToIDSSecEnforcerEvents has run. The
 * listener routes each topic to a matching converter and update method, fills in a missing id,
 * name or uri with defaults, and stores the object. Each stored update notifies Observable
 * observers with a map holding the uuid, whether an entry was replaced, and the full resource uri.
 * Ids are derived from ROOT_UUID, the service id, a resource id and a lowercased name.
 */
package coreservices.viwi;

import static coreservices.viwi.ViwiConsts.ROOT_UUID;
import static coreservices.viwi.ViwiUUIDType5.nameUUIDFromNamespaceAndString;

import coreservices.util.JsonConverter;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.SystemPubSubTopic.IDSMaster;
import pubsub.broker.MessageBroker;

import viwi.ViwiApiVersion;
import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.models.ViwiObject;
import viwi.idssecenforcersensor.IDSSecEnforcerSensor;
import viwi.idssecenforcersensor.jsonconverter.AuthorizationErrorsReportsObjectJsonConverter;
import viwi.idssecenforcersensor.jsonconverter.TransportSecurityFailureReportsObjectJsonConverter;
import viwi.idssecenforcersensor.jsonconverter.VttlCheckErrorsReportsObjectJsonConverter;
import viwi.idssecenforcersensor.models.AuthenticationErrorsReportsObject;
import viwi.idssecenforcersensor.models.AuthorizationErrorsReportsObject;
import viwi.idssecenforcersensor.models.InstanceMetadataObject;
import viwi.idssecenforcersensor.models.ReportingEcu;
import viwi.idssecenforcersensor.models.ReportingSensor;
import viwi.idssecenforcersensor.models.TransportSecurityFailureReportsObject;
import viwi.idssecenforcersensor.models.VttlCheckErrorsReportsObject;

/**
 * Extends java.util.Observable so that observers registered with addObserver learn of each stored
 * update; the constructor is private and the single instance is created lazily by getInstance.
 */
public class ViwiServiceIDSSecEnforcerSensorData extends Observable {
  private static final String LOG_TAG = ViwiServiceIDSSecEnforcerSensorData.class.getSimpleName();
  private static ViwiServiceIDSSecEnforcerSensorData instance;

  /**
   * Namespace for one resource kind, built from ROOT_UUID and the service id concatenated with the
   * resource id, so the same name under two resources is hashed against different namespaces.
   * These initialisers call IDSSecEnforcerSensor.getInstance() while the class loads, and must
   * stay declared above the uuid constants below, which read them.
   */
  private static final UUID NAMESPACE_AUTHENTICATION_ERROR_REPORTS = nameUUIDFromNamespaceAndString(
      ROOT_UUID, (IDSSecEnforcerSensor.getInstance().getServiceId()
          + IDSSecEnforcerSensor.Resources.RESOURCE_AUTHENTICATION_ERROR_REPORTS.getResourceId()));

  private static final UUID NAMESPACE_AUTHORIZATION_ERROR_REPORTS = nameUUIDFromNamespaceAndString(
      ROOT_UUID, (IDSSecEnforcerSensor.getInstance().getServiceId()
          + IDSSecEnforcerSensor.Resources.RESOURCE_AUTHORIZATION_ERROR_REPORTS.getResourceId()));

  private static final UUID NAMESPACE_INSTANCE_META_DATA = nameUUIDFromNamespaceAndString(
      ROOT_UUID, (IDSSecEnforcerSensor.getInstance().getServiceId()
          + IDSSecEnforcerSensor.Resources.RESOURCE_INSTANCE_META_DATA.getResourceId()));

  private static final UUID NAMESPACE_TRANSPORT_SECURITY_FAILURE_REPORTS = nameUUIDFromNamespaceAndString(
      ROOT_UUID, (IDSSecEnforcerSensor.getInstance().getServiceId()
          + IDSSecEnforcerSensor.Resources.RESOURCE_TRANSPORT_SECURITY_FAILURE_REPORTS
              .getResourceId()));

  private static final UUID NAMESPACE_VTTL_CHECK_ERRORS_REPORT = nameUUIDFromNamespaceAndString(
      ROOT_UUID, (IDSSecEnforcerSensor.getInstance().getServiceId()
          + IDSSecEnforcerSensor.Resources.RESOURCE_VTTL_CHECK_ERRORS_REPORT.getResourceId()));

  /**
   * Base paths per resource; a full uri is this path followed directly by an object's uuid, the
   * pattern used by the constructor, updateViwiObjectInMap and handleIDSSecEnforcerMessage.
   */
  private static final String AUTHENTICATION_ERROR_REPORTS_URI =
      ViwiServiceUtil.getResourcePath(ViwiResource.CSM_AUTHENTICATION_ERRORS_REPORTS);
  private static final String AUTHORIZATION_ERROR_REPORTS_URI =
      ViwiServiceUtil.getResourcePath(ViwiResource.CSM_AUTHORIZATION_ERRORS_REPORTS);
  private static final String INSTANCE_META_DATA_URI =
      ViwiServiceUtil.getResourcePath(ViwiResource.CSM_INSTANCE_METADATA);
  private static final String TRANSPORT_SECURITY_FAILURE_REPORTS_URI =
      ViwiServiceUtil.getResourcePath(ViwiResource.CSM_TRANSPORT_SECURITY_FAILURE_REPORTS);
  private static final String VTTL_CHECK_ERRORS_REPORT_URI =
      ViwiServiceUtil.getResourcePath(ViwiResource.CSM_VTTL_CHECK_ERRORS_REPORTS);

  /**
   * ConcurrentHashMap lets the message listener write while callers read through the getters; it
   * also rejects null keys and values, which is why the lookups below check for a null uuid first.
   */
  private final Map<String, AuthenticationErrorsReportsObject> mAuthenticationErrorsReportsMap =
      new ConcurrentHashMap<>();
  private final Map<String, AuthorizationErrorsReportsObject> mAuthorizationErrorsReportsMap =
      new ConcurrentHashMap<>();
  private final Map<String, InstanceMetadataObject> mInstanceMetadataMap = new ConcurrentHashMap<>();

  private final Map<String, TransportSecurityFailureReportsObject> mTransportSecurityFailureReportsMap =
      new ConcurrentHashMap<>();

  private final Map<String, VttlCheckErrorsReportsObject> mVttlCheckErrorsReportsMap =
      new ConcurrentHashMap<>();


  /**
   * Instance id written into the seeded instance metadata object.
   */
  private static final int DEFAULT_INSTANCE_ID = 1;

  public static final String DEFAULT_AUTHENTICATION_ERRORS_REPORTS_NAME =
      "AuthenticationErrorsReports";
  public static final String DEFAULT_AUTHORIZATION_ERROR_REPORTS_NAME =
      "AuthorizationErrorsReports";
  public static final String DEFAULT_INSTANCE_METADATA_NAME =
      "InstanceMetadata";
  public static final String DEFAULT_TRANSPORT_SECURITY_FAILURE_REPORTS_NAME = "TransportSecurityFailureReports";
  public static final String DEFAULT_VTTL_CHECK_ERRORS_REPORTS_NAME =
      "VttlCheckErrorsReports";



  /**
   * Ids of the seeded default objects. Names are lowercased before hashing, so each equals what
   * the matching uuid method below returns for the default name in any letter case. They are also
   * the fallback ids that handleIDSSecEnforcerMessage gives reports arriving without one.
   */
  public static final String uuidAuthenticationErrorsReports =
          nameUUIDFromNamespaceAndString(NAMESPACE_AUTHENTICATION_ERROR_REPORTS,
                  DEFAULT_AUTHENTICATION_ERRORS_REPORTS_NAME.toLowerCase()).toString();
  public static final String uuidAuthorizationErrorsReportsObject =
          nameUUIDFromNamespaceAndString(NAMESPACE_AUTHORIZATION_ERROR_REPORTS,
                  DEFAULT_AUTHORIZATION_ERROR_REPORTS_NAME.toLowerCase()).toString();
  public static final String uuidInstanceMetadataObject =
          nameUUIDFromNamespaceAndString(NAMESPACE_INSTANCE_META_DATA,
                  DEFAULT_INSTANCE_METADATA_NAME.toLowerCase()).toString();
  public static final String uuidTransportSecurityFailureReportsObject =
          nameUUIDFromNamespaceAndString(NAMESPACE_TRANSPORT_SECURITY_FAILURE_REPORTS,
                  DEFAULT_TRANSPORT_SECURITY_FAILURE_REPORTS_NAME.toLowerCase()).toString();
  public static final String uuidVttlCheckErrorsReportsObject =
          nameUUIDFromNamespaceAndString(NAMESPACE_VTTL_CHECK_ERRORS_REPORT,
                  DEFAULT_VTTL_CHECK_ERRORS_REPORTS_NAME.toLowerCase()).toString();

  /**
   * Last message map sent to observers; replaced with a new map on every setAndNotifyChanges call.
   */
  private Map<String, Object> mMessageMap;

  /**
   * Seeds each of the five maps with one object built the same way: the id is the default uuid,
   * the name is the default name, and the uri is the resource path plus that id.
   */
  private ViwiServiceIDSSecEnforcerSensorData() {
    Log.i(LOG_TAG, "init ViwiServiceIDSSecEnforcerSensorData");

    AuthenticationErrorsReportsObject authenticationErrorReports = new AuthenticationErrorsReportsObject();
    authenticationErrorReports.setId(uuidAuthenticationErrorsReports);
    authenticationErrorReports.setName(DEFAULT_AUTHENTICATION_ERRORS_REPORTS_NAME);
    authenticationErrorReports
        .setUri(AUTHENTICATION_ERROR_REPORTS_URI + authenticationErrorReports.getId());

    mAuthenticationErrorsReportsMap.put(authenticationErrorReports.getId(), authenticationErrorReports);

    AuthorizationErrorsReportsObject authorizationErrorReports = new AuthorizationErrorsReportsObject();
    authorizationErrorReports.setId(uuidAuthorizationErrorsReportsObject);
    authorizationErrorReports.setName(DEFAULT_AUTHORIZATION_ERROR_REPORTS_NAME);
    authorizationErrorReports.setUri(AUTHORIZATION_ERROR_REPORTS_URI + authorizationErrorReports.getId());

    mAuthorizationErrorsReportsMap.put(authorizationErrorReports.getId(), authorizationErrorReports);

    InstanceMetadataObject instanceMetadata = new InstanceMetadataObject();
    instanceMetadata.setId(uuidInstanceMetadataObject);
    instanceMetadata.setName(DEFAULT_INSTANCE_METADATA_NAME);
    instanceMetadata.setUri(INSTANCE_META_DATA_URI + instanceMetadata.getId());
    instanceMetadata.setInstanceID(DEFAULT_INSTANCE_ID);
    instanceMetadata.setReportingEcu(ReportingEcu.OCU4);
    instanceMetadata.setReportingSensor(ReportingSensor.NO_DIFFERENTIATION);
    // Major version in the upper 16 bits, minor version in the lower bits
    ViwiApiVersion viwiApiVersions = new ViwiApiVersion(IDSSecEnforcerSensor.getInstance().getServiceVersion());
    // Worked example: a service version with major 1 and minor 2 gives (1 << 16) | 2 = 65536 + 2 =
    // 65538; the minor has to fit in 16 bits to stay apart from the major part.
    int viwiApiVersion = (viwiApiVersions.getMajor() << 16);
    viwiApiVersion |= (viwiApiVersions.getMinor());
    instanceMetadata.setVersion(viwiApiVersion);

    mInstanceMetadataMap.put(instanceMetadata.getId(), instanceMetadata);

    TransportSecurityFailureReportsObject transportReports = new TransportSecurityFailureReportsObject();
    transportReports.setId(uuidTransportSecurityFailureReportsObject);
    transportReports.setName(DEFAULT_TRANSPORT_SECURITY_FAILURE_REPORTS_NAME);
    transportReports.setUri(TRANSPORT_SECURITY_FAILURE_REPORTS_URI + transportReports.getId());

    mTransportSecurityFailureReportsMap.put(transportReports.getId(), transportReports);

    VttlCheckErrorsReportsObject vttlCheckErrorsReports = new VttlCheckErrorsReportsObject();
    vttlCheckErrorsReports.setId(uuidVttlCheckErrorsReportsObject);
    vttlCheckErrorsReports.setName(DEFAULT_VTTL_CHECK_ERRORS_REPORTS_NAME);
    vttlCheckErrorsReports.setUri(VTTL_CHECK_ERRORS_REPORT_URI + vttlCheckErrorsReports.getId());

    mVttlCheckErrorsReportsMap.put(vttlCheckErrorsReports.getId(), vttlCheckErrorsReports);
  }

  /**
   * Synchronized so that concurrent first calls construct only one instance; once set, the
   * instance is never replaced.
   */
  public static synchronized ViwiServiceIDSSecEnforcerSensorData getInstance() {
    if (instance == null) {
      instance = new ViwiServiceIDSSecEnforcerSensorData();
    }
    return instance;
  }

  /**
   * Returns the live map, not a copy; puts made through it change the store but do not notify
   * observers, unlike the package-private update methods.
   */
  public Map<String, AuthenticationErrorsReportsObject> getAuthenticationErrorsReportsMap() {
    return mAuthenticationErrorsReportsMap;
  }

  public Map<String, AuthorizationErrorsReportsObject> getAuthorizationErrorsReportsMap() {
    return mAuthorizationErrorsReportsMap;
  }

  public Map<String, InstanceMetadataObject> getInstanceMetadataMap() {
    return mInstanceMetadataMap;
  }

  public Map<String, TransportSecurityFailureReportsObject> getTransportSecurityFailureReportsMap() {
    return mTransportSecurityFailureReportsMap;
  }

  public Map<String, VttlCheckErrorsReportsObject> getVttlCheckErrorsReportsMap() {
    return mVttlCheckErrorsReportsMap;
  }

  /**
   * The null check is needed because ConcurrentHashMap.get throws NullPointerException for a null
   * key; a null or unknown uuid both give null here and in the four lookups below.
   */
  public TransportSecurityFailureReportsObject getTransportSecurityFailureReportsObject(String uuid) {
    return (uuid != null) ? mTransportSecurityFailureReportsMap.get(uuid) : null;
  }

  public VttlCheckErrorsReportsObject getVttlCheckErrorsReportsObject(String uuid) {
    return (uuid != null) ? mVttlCheckErrorsReportsMap.get(uuid) : null;
  }

  public InstanceMetadataObject getInstanceMetadataObject(String uuid) {
    return (uuid != null) ? mInstanceMetadataMap.get(uuid) : null;
  }

  public AuthorizationErrorsReportsObject getAuthorizationErrorsReportsObject(String uuid) {
    return (uuid != null) ? mAuthorizationErrorsReportsMap.get(uuid) : null;
  }

  public AuthenticationErrorsReportsObject getAuthenticationErrorsReportsObject(String uuid) {
    return (uuid != null) ? mAuthenticationErrorsReportsMap.get(uuid) : null;
  }

  /**
   * Computes, without consulting the map, the uuid a name would have in this resource. Names are
   * lowercased first, so "AuthenticationErrorsReports" and "authenticationerrorsreports" give the
   * same id; null gives null. The four methods below do the same for their own namespaces.
   */
  public String getAuthenticationErrorsReportsUuid(String authenticationErrorsReportsName) {
    if (null != authenticationErrorsReportsName) {
      return nameUUIDFromNamespaceAndString(NAMESPACE_AUTHENTICATION_ERROR_REPORTS,
          authenticationErrorsReportsName.toLowerCase()).toString();
    }
    return null;
  }

  public String getAuthorizationErrorsReportsUuid(String authorizationErrorsReportsName) {
    if (null != authorizationErrorsReportsName) {
      return nameUUIDFromNamespaceAndString(NAMESPACE_AUTHORIZATION_ERROR_REPORTS,
          authorizationErrorsReportsName.toLowerCase()).toString();
    }
    return null;
  }

  public String getInstanceMetadataUuid(String instanceMetadataName) {
    if (null != instanceMetadataName) {
      return nameUUIDFromNamespaceAndString(NAMESPACE_INSTANCE_META_DATA,
          instanceMetadataName.toLowerCase()).toString();
    }
    return null;
  }

  public String getTransportSecurityFailureReportsUuid(String transportSecurityFailureReportsName) {
    if (transportSecurityFailureReportsName != null) {
      return nameUUIDFromNamespaceAndString(NAMESPACE_TRANSPORT_SECURITY_FAILURE_REPORTS,
          transportSecurityFailureReportsName.toLowerCase()).toString();
    }
    return null;
  }

  public String getVttlCheckErrorsReportsNameUuid(String vttlCheckErrorsReportsName) {
    if (null != vttlCheckErrorsReportsName) {
      return nameUUIDFromNamespaceAndString(NAMESPACE_VTTL_CHECK_ERRORS_REPORT,
          vttlCheckErrorsReportsName.toLowerCase()).toString();
    }
    return null;
  }

  /**
   * Publishes one change to observers. resourceChanged travels under the key "changedMap", and uri
   * is expected to be the full resource uri, as updateViwiObjectInMap passes path plus uuid.
   */
  public void setAndNotifyChanges(String changedUuid, boolean resourceChanged,
      String uri) {

    // A fresh map per call, so an observer that keeps a received map does not see it altered by
    // later notifications.
    mMessageMap = new HashMap<>();

    mMessageMap.put("uuid", changedUuid);
    mMessageMap.put("changedMap", resourceChanged);
    mMessageMap.put("uri", uri);

    // Observable.notifyObservers does nothing unless setChanged was called first; it then clears
    // the flag and calls each observer on the calling thread before returning.
    setChanged();
    notifyObservers(mMessageMap);
  }

  /**
   * Shared store-and-notify step for the report kinds: it stores viwiObject under uuid, replacing
   * any earlier entry, and then notifies with the uri formed from the path and uuid.
   */
  private <T extends ViwiObject> Boolean updateViwiObjectInMap(String uuid, String uri,
      T viwiObject, Map<String, T> elementMap) {
    // True when uuid was already a key, meaning the put below replaces an entry, and false on a
    // first insert; this value is both sent as "changedMap" and returned.
    boolean isNewObject = elementMap.containsKey(uuid);
    elementMap.put(uuid, viwiObject);

    Log.i(LOG_TAG, "notifying observers");
    setAndNotifyChanges(uuid, isNewObject, uri + uuid);

    return isNewObject;
  }

  /**
   * Each update method binds its own resource path and map to updateViwiObjectInMap; the returned
   * Boolean is that method's replaced-entry flag.
   */
  Boolean updateAuthenticationErrorsReports(String uuid,
      AuthenticationErrorsReportsObject authenticationErrorsReportsObject) {
    return updateViwiObjectInMap(uuid, AUTHENTICATION_ERROR_REPORTS_URI,
        authenticationErrorsReportsObject, mAuthenticationErrorsReportsMap);
  }

  Boolean updateAuthorizationErrorsReports(String uuid,
      AuthorizationErrorsReportsObject authorizationErrorsReportsObject) {
    return updateViwiObjectInMap(uuid, AUTHORIZATION_ERROR_REPORTS_URI,
        authorizationErrorsReportsObject, mAuthorizationErrorsReportsMap);
  }

  Boolean updateTransportSecurityFailureReports(String uuid,
                                           TransportSecurityFailureReportsObject transportSecurityFailureReportsObject) {
    return updateViwiObjectInMap(uuid, TRANSPORT_SECURITY_FAILURE_REPORTS_URI,
            transportSecurityFailureReportsObject, mTransportSecurityFailureReportsMap);
  }

  Boolean updateVttlCheckErrorsReports(String uuid,
                                           VttlCheckErrorsReportsObject vttlCheckErrorsReportsObject) {
    return updateViwiObjectInMap(uuid, VTTL_CHECK_ERRORS_REPORT_URI,
            vttlCheckErrorsReportsObject, mVttlCheckErrorsReportsMap);
  }

  /**
   * Subscribes the one shared listener to three topics through a new MessageBroker. Until this
   * runs, the maps change only through direct calls to the getters' maps or the update methods.
   */
  public void subscribeToIDSSecEnforcerEvents() {
    final MessageBroker mMessageBroker = new MessageBroker();
    mMessageBroker
        .subscribe(IDSMaster.IDS_SEC_ENFORCER_AUTHORIZATION_ERRORS_REPORTS, mMessageListener);
    mMessageBroker
        .subscribe(SystemPubSubTopic.IDSMaster.IDS_SEC_ENFORCER_TRANSPORT_SECURITY_FAIL_REPORTS,
              mMessageListener);
    mMessageBroker
        .subscribe(SystemPubSubTopic.IDSMaster.IDS_SEC_ENFORCER_VTTL_CHECK_ERRORS_REPORTS,
              mMessageListener);
  }

  /**
   * Created as a field initialiser, so it exists before any subscribe call; it forwards every
   * message to onIDSSecEnforcerMessage.
   */
  private final MessageListener<Object> mMessageListener = new MessageListener<Object>() {
    @Override
    public void onMessage(PubSubTopic topic, Object message, Bundle metadata) {
      onIDSSecEnforcerMessage(topic, message, metadata);
    }
  };

  /**
   * Routes by comparing topic strings. Each branch pairs a converter, an update method, a default
   * uuid, a default name and a resource path, and messages on any other topic are dropped
   * silently. The update methods are bound through the static instance, which is this object,
   * because getInstance is the only caller of the private constructor.
   */
  public void onIDSSecEnforcerMessage(PubSubTopic topic, Object message, Bundle metadata) {
    if (topic.toString().equals(IDSMaster.IDS_SEC_ENFORCER_AUTHORIZATION_ERRORS_REPORTS.toString())) {
      handleIDSSecEnforcerMessage(message.toString(), new AuthorizationErrorsReportsObjectJsonConverter(),
              instance::updateAuthorizationErrorsReports,
              uuidAuthorizationErrorsReportsObject,
              DEFAULT_AUTHORIZATION_ERROR_REPORTS_NAME, AUTHORIZATION_ERROR_REPORTS_URI);
    } else if (topic.toString().equals(IDSMaster.IDS_SEC_ENFORCER_TRANSPORT_SECURITY_FAIL_REPORTS.toString())) {
      handleIDSSecEnforcerMessage(message.toString(), new TransportSecurityFailureReportsObjectJsonConverter(),
              instance::updateTransportSecurityFailureReports,
              uuidTransportSecurityFailureReportsObject,
              DEFAULT_TRANSPORT_SECURITY_FAILURE_REPORTS_NAME, TRANSPORT_SECURITY_FAILURE_REPORTS_URI);
    } else if (topic.toString().equals(IDSMaster.IDS_SEC_ENFORCER_VTTL_CHECK_ERRORS_REPORTS.toString())) {
      handleIDSSecEnforcerMessage(message.toString(), new VttlCheckErrorsReportsObjectJsonConverter(),
              instance::updateVttlCheckErrorsReports,
              uuidVttlCheckErrorsReportsObject,
              DEFAULT_VTTL_CHECK_ERRORS_REPORTS_NAME, VTTL_CHECK_ERRORS_REPORT_URI);
    }
  }

  /**
   * Converts the JSON text, fills in defaults and hands the object to update. The converter and
   * update must be for the same model type: the cast to R is unchecked, so a mismatch would only
   * surface as a ClassCastException when update runs.
   */
  private <T extends JsonConverter, R extends ViwiObject> void handleIDSSecEnforcerMessage(
          String message,
          T jsonConverter, BiFunction<String, R, Boolean> update,
          String uuid, String name, String uri) {

    // Null or empty text is logged at debug level, and nothing is stored or notified.
    if (message != null && !message.isEmpty()) {
      final Object obj = jsonConverter.fromJsonString(message);
      if (obj instanceof ViwiObject) {
        @SuppressWarnings("unchecked")
        final R viwiObject = (R) obj;
        // Example: an authorization report with no id gets uuidAuthorizationErrorsReportsObject,
        // so it is stored under the same key as the seeded default, replaces it, and reaches
        // observers with changedMap true.
        if (viwiObject.getId() == null || viwiObject.getId().isEmpty()) {
          viwiObject.setId(uuid);
        }
        if (viwiObject.getName() == null || viwiObject.getName().isEmpty()) {
          viwiObject.setName(name);
        }
        // Runs after the id fill so that a defaulted id ends up in the uri; an object that already
        // carries a uri keeps it, even if it does not match its id.
        if (viwiObject.getUri() == null || viwiObject.getUri().isEmpty()) {
          viwiObject.setUri(uri + viwiObject.getId());
        }
        // Keyed by the object's own id, whether received or filled in; the returned Boolean is not
        // used.
        update.apply(viwiObject.getId(), viwiObject);
      } else {
        // Reached when the converter's result is not a ViwiObject, including null; the message is
        // dropped without notifying observers.
        Log.e(LOG_TAG, "Received a corrupted IDS notification message for" + name);
      }
    } else {
      Log.d(LOG_TAG, "Received an empty IDS notification message for" + name);
    }
  }

}
