/*
 * Serves the privacy-setup service's two resources, privacy groups and privacy modes, over the
 * request handlers inherited from ViwiUrlData, reading and writing the maps held by the
 * ViwiServicePrivacySetupDataV1_6_1 singleton. A POST validates every requested uuid against a
 * cloned working copy before anything is written back, then cross-updates the other resource: a
 * changed group sets fullPrivacy on every mode, and a changed mode rewrites the flags of every
 * group. After writing, it notifies the singleton of each changed uuid and pushes the enabled
 * groups to the configuration manager. As an Observer of that singleton, the class records the
 * last changed uuid and starts the update timer; sendOnDataChangeMessage later reads and clears
 * that uuid when it sends subscription events.
 */
package coreservices.viwi;

import coreservices.configuration.IConfigurationManagerIntern;
import coreservices.configuration.type.PrivacyGroupEnum;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Set;

import mitetec.os.ServiceManager;
import mitetec.util.Log;

import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.jsonconverter.ViwiObjectJsonConverter;
import viwi.common.v1_0.models.ResponseObject;
import viwi.common.v1_0.models.ServiceObject;
import viwi.common.v1_0.models.StatusState;
import viwi.common.v1_0.models.ViwiObject;
import viwi.privacysetup.v1_6_1.PrivacySetup;
import viwi.privacysetup.v1_6_1.jsonconverter.PrivacyGroupObjectJsonConverter;
import viwi.privacysetup.v1_6_1.jsonconverter.PrivacyModeObjectJsonConverter;
import viwi.privacysetup.v1_6_1.models.PrivacyGroupObject;
import viwi.privacysetup.v1_6_1.models.PrivacyModeObject;

public class ViwiServicePrivacySetupV1_6_1 extends ViwiUrlData implements Observer {

  /** Tag used for logging. */
  private static final String LOG_TAG = ViwiServicePrivacySetupV1_6_1.class.getSimpleName();
  /**
   * Path of the groups resource; the service-root listing returns it as the uri, and also strips
   * its slashes to seed that entry's generated id.
   */
  private static final String PRIVACY_GROUPS_URI =
      ViwiServiceUtil.getResourcePath(ViwiResource.CSM_PRIVACY_GROUP_1_6);
  private static final String PRIVACY_MODES_URI =
      ViwiServiceUtil.getResourcePath(ViwiResource.CSM_PRIVACY_MODE);

  /**
   * Helper used for error and OK responses, uuid generation, id extraction from the path, and
   * field parsing of event urls.
   */
  private final ViwiServiceUtil mViwiServiceUtil = new ViwiServiceUtil();

  /**
   * Turns a POST body into a PrivacyGroupObject; doPost treats any other result as a malformed
   * payload.
   */
  private final PrivacyGroupObjectJsonConverter mPrivacyGroupObjectJsonConverter =
      new PrivacyGroupObjectJsonConverter();
  private final PrivacyModeObjectJsonConverter mPrivacyModeObjectJsonConverter =
      new PrivacyModeObjectJsonConverter();
  /**
   * Converts each service-root entry into the map form that ResponseObject.setData expects.
   */
  private final ViwiObjectJsonConverter mViwiObjectJsonConverter = new ViwiObjectJsonConverter();

  /**
   * Stays null until getConfigManager first finds the service; while it is null, updates are kept
   * in memory but not persisted.
   */
  private IConfigurationManagerIntern mConfigManager;

  /**
   * Built once when the class loads; getServiceObject returns it, and the service-root GET
   * attaches it.
   */
  private static final ServiceObject sServiceObject = constructServiceObject();

  /* Uuid of a changed item in PrivacySetupData. */
  private volatile String mChangedUuid = null;
  /* Uuid of the subscribed item. */
  private volatile String mSubscriptionUuid = null;

  /**
   * Picks a branch by substring match on pathInfo, testing groups before modes. A non-empty
   * element returns that one object or a 404; an empty or null element returns every non-null
   * stored value. Any other path is treated as the service root and returns one entry per
   * resource.
   */
  @Override
  protected void doGet(
      String pathInfo,
      String element,
      Map<String, String[]> parameterMap,
      ViwiRequestResultHandler requestResultHandler) {
    if (pathInfo.contains(PrivacySetup.Resources.RESOURCE_PRIVACY_GROUPS.getResourceId())) {
      if (null != element && !element.isEmpty()) {
        PrivacyGroupObject privacyGroupObject =
            ViwiServicePrivacySetupDataV1_6_1.getInstance().getPrivacyGroupObject(element);
        if (null != privacyGroupObject) {
          requestResultHandler.set(privacyGroupObject);
        } else {
          mViwiServiceUtil.setResponseErrorMessage(
              404, "Element (UUID) not found or wrong query-parameters inside URL", requestResultHandler);
        }
      } else {
        // Null map values are skipped, so the list can be shorter than the map and is empty when
        // nothing is stored.
        List<PrivacyGroupObject> privacyGroupObjectList = new ArrayList();
        for (Map.Entry<String, PrivacyGroupObject> entry :
            ViwiServicePrivacySetupDataV1_6_1.getInstance().getPrivacyGroupsMap().entrySet()) {
          PrivacyGroupObject privacyGroupObject = entry.getValue();
          if (null != privacyGroupObject) {
            privacyGroupObjectList.add(privacyGroupObject);
          }
        }
        requestResultHandler.set(privacyGroupObjectList);
      }
    } else if (pathInfo.contains(PrivacySetup.Resources.RESOURCE_PRIVACY_MODES.getResourceId())) {
      if (null != element && !element.isEmpty()) {
        PrivacyModeObject privacyModeObject =
            ViwiServicePrivacySetupDataV1_6_1.getInstance().getPrivacyModeObject(element);
        if (null != privacyModeObject) {
          requestResultHandler.set(privacyModeObject);
        } else {
          mViwiServiceUtil.setResponseErrorMessage(
              404, "Element (UUID) not found or wrong query-parameters inside URL", requestResultHandler);
        }
      } else {
        List<PrivacyModeObject> privacyModeObjectList = new ArrayList();
        for (Map.Entry<String, PrivacyModeObject> entry :
            ViwiServicePrivacySetupDataV1_6_1.getInstance().getPrivacyModesMap().entrySet()) {
          PrivacyModeObject privacyModeObject = entry.getValue();
          if (null != privacyModeObject) {
            privacyModeObjectList.add(privacyModeObject);
          }
        }
        requestResultHandler.set(privacyModeObjectList);
      }
    } else { // Private-Service-Data (resource url's)
      // The service root lists the two resources as id/name/uri objects rather than returning
      // privacy data.
      ResponseObject responseObject = new ResponseObject();
      List<HashMap<String, Object>> dataResponseJsonList = new ArrayList<>();
      // An anonymous HashMap subclass filled in its initializer; because HashMap iteration order
      // is unspecified, the order of the two entries in the response is not fixed.
      Map<String, String> resourceMap =
          new HashMap() {
            {
              put(PrivacySetup.Resources.RESOURCE_PRIVACY_GROUPS.getResourceId(), PRIVACY_GROUPS_URI);
              put(PrivacySetup.Resources.RESOURCE_PRIVACY_MODES.getResourceId(), PRIVACY_MODES_URI);
            }
          };
      for (Map.Entry<String, String> entry : resourceMap.entrySet()) {
        ViwiObject viwiObject = new ViwiObject();
        // The id comes from the resource path with every "/" removed plus the resource id; a path
        // such as "/a/b/" contributes "ab".
        viwiObject.setId(
            mViwiServiceUtil.generateUuid(entry.getValue().replaceAll("/", ""), entry.getKey()));
        viwiObject.setName(entry.getKey());
        viwiObject.setUri(entry.getValue());
        Map jsonMap = mViwiObjectJsonConverter.toJsonMap(viwiObject);
        // The converter's result must be a HashMap, otherwise this cast throws ClassCastException.
        dataResponseJsonList.add((HashMap<String, Object>) jsonMap);
      }

      responseObject.setData(dataResponseJsonList);
      responseObject.setStatus(StatusState.OK);
      // The service object is added only when the negotiated version is not "1.6.0" and the path
      // is exactly "/" followed by the service id; deeper paths never carry it.
      if (!"1.6.0".contentEquals(getCurrentViwiVersion())
          && pathInfo.contentEquals("/" + PrivacySetup.getInstance().getServiceId())) {
        responseObject.setService(sServiceObject);
      }
      requestResultHandler.set(responseObject);
    }
  }

  /**
   * Two global gates apply first: a SIM that is not fully operational gives 503, and permanent
   * flight mode gives 403. The matching resource branch then checks, in order, a String payload, a
   * successful parse, ids present, each id non-empty, each id stored (404), and at least one
   * relevant property in the payload. Writes start only after every uuid has passed these checks,
   * so any early return leaves the store unchanged.
   */
  @Override
  protected void doPost(
      String pathInfo,
      String element,
      Map<String, String[]> parameterMap,
      Object jsonPayload,
      ViwiRequestResultHandler requestResultHandler) {
    ViwiServicePrivacySetupDataV1_6_1 privacySetupData =
        ViwiServicePrivacySetupDataV1_6_1.getInstance();

    // The mode is looked up before the SIM check. If no mode is stored under that uuid the result
    // is null, and the flight-mode gate below is skipped.
    PrivacyModeObject privacyModeObject =
        privacySetupData.getPrivacyModeObject(privacySetupData.getPrivacyModeUuid("privacyModes"));

    if (!privacySetupData.isSimOperational()) {
      mViwiServiceUtil.setResponseErrorMessage(
          503, "POST is ignored, SIM is Not Fully Operational, Waiting on BE", requestResultHandler);
      Log.d(LOG_TAG, "POST is ignored, SIM is Not Fully Operational");
      return;
    } else if ((privacyModeObject != null)
        && Boolean.TRUE.equals(privacyModeObject.getPermanentFlightMode())) {
      mViwiServiceUtil.setResponseErrorMessage(
          403, "POST is not allowed, permanent flight mode is on", requestResultHandler);
      Log.d(LOG_TAG, "PermanentFlightMode is on, could not update PrivacyGroups or PrivacyModes");
      return;
    }
    if (pathInfo.contains(PrivacySetup.Resources.RESOURCE_PRIVACY_GROUPS.getResourceId())) {
      if (!(jsonPayload instanceof String)) {
        mViwiServiceUtil.setResponseErrorMessage(400, "No JSON Payload", requestResultHandler);
        return;
      }

      String jsonPayloadString = ((String) jsonPayload);
      Object payloadObject =
          mPrivacyGroupObjectJsonConverter.fromJsonString(jsonPayloadString);

      if (!(payloadObject instanceof PrivacyGroupObject)) {
        mViwiServiceUtil.setResponseErrorMessage(
            400, "Bad JSON Payload: Error in JSON format", requestResultHandler);
        return;
      }
      PrivacyGroupObject privacyGroupObjectFromPayload = (PrivacyGroupObject) payloadObject;

      // get supposed object ids from path
      String[] uuids = mViwiServiceUtil.getIdsFromPath(element, parameterMap);
      if (uuids == null) {
        mViwiServiceUtil.setResponseErrorMessage(
            400, "Bad Request: Missing ids in request", requestResultHandler);
        return;
      }

      // Holds wrappers whose equality and hash cover all four of their fields, so each wrapper
      // must be fully updated before it is added.
      Set<PrivacyGroupObjectToUpdate> privacyGroupObjectsToUpdate = new HashSet<>();
      for (String uuid : uuids) {
        if (uuid.isEmpty()) {
          mViwiServiceUtil.setResponseErrorMessage(400, "No ID found", requestResultHandler);
          return;
        }

        Optional<PrivacyGroupObjectToUpdate> optionalPrivacyGroupObjectToUpdate =
            createPrivacyGroupObjectToUpdate(uuid, false /* mIsObjectChanged */, false /* mIsFoundInPayload */);
        if (optionalPrivacyGroupObjectToUpdate.isPresent()) {
          PrivacyGroupObjectToUpdate privacyGroupObjectToUpdate =
              optionalPrivacyGroupObjectToUpdate.get();
          // Merges into a clone, not the stored object, so a later failing uuid leaves nothing
          // half-written.
          updatePrivacyGroupObjectToUpdate(privacyGroupObjectToUpdate, privacyGroupObjectFromPayload);
          // A payload with none of the group properties, for example only a name, gives 400 even
          // when the uuid exists.
          if (privacyGroupObjectToUpdate.isFoundInPayload()) {
            privacyGroupObjectsToUpdate.add(privacyGroupObjectToUpdate);
          } else {
            mViwiServiceUtil.setResponseErrorMessage(
                400, "Bad JSON Payload: Missing JSON property names", requestResultHandler);
            return;
          }
        } else {
          mViwiServiceUtil.setResponseErrorMessage(
              404, "Element (UUID) not found or wrong query-parameters inside URL", requestResultHandler);
          return;
        }
      }
      // Writes changed clones into the store and sets fullPrivacy on every mode before notifying,
      // so observers that read the store see the new values.
      executePrivacyGroupObjectUpdates(privacyGroupObjectsToUpdate);
      notifyObserversAndConfigManagerAboutUpdates(requestResultHandler, privacyGroupObjectsToUpdate);
    } else if (pathInfo.contains(PrivacySetup.Resources.RESOURCE_PRIVACY_MODES.getResourceId())) {

      if (!(jsonPayload instanceof String)) {
        mViwiServiceUtil.setResponseErrorMessage(400, "No JSON Payload", requestResultHandler);
        return;
      }

      String jsonPayloadString = ((String) jsonPayload);
      Object payloadObject = mPrivacyModeObjectJsonConverter.fromJsonString(jsonPayloadString);

      if (!(payloadObject instanceof PrivacyModeObject)) {
        mViwiServiceUtil.setResponseErrorMessage(
            400, "Bad JSON Payload: Error in JSON format", requestResultHandler);
        return;
      }
      PrivacyModeObject privacyModeObjectFromPayload = (PrivacyModeObject) payloadObject;

      // get supposed object ids from path
      String[] uuids = mViwiServiceUtil.getIdsFromPath(element, parameterMap);
      if (uuids == null) {
        mViwiServiceUtil.setResponseErrorMessage(
            400, "Bad Request: Missing ids in request", requestResultHandler);
        return;
      }

      Set<PrivacyModeObjectToUpdate> privacyModeObjectsToUpdate = new HashSet<>();
      for (String uuid : uuids) {
        if (uuid.isEmpty()) {
          mViwiServiceUtil.setResponseErrorMessage(400, "No ID found", requestResultHandler);
          return;
        }

        Optional<PrivacyModeObjectToUpdate> optionalPrivacyModeObjectToUpdate =
            createPrivacyModeObjectToUpdate(uuid, false /* mIsObjectChanged */, false /* mIsFoundInPayload */);
        if (optionalPrivacyModeObjectToUpdate.isPresent()) {
          PrivacyModeObjectToUpdate privacyModeObjectToUpdate =
              optionalPrivacyModeObjectToUpdate.get();
          updatePrivacyModeObject(privacyModeObjectToUpdate, privacyModeObjectFromPayload);
          if (privacyModeObjectToUpdate.isFoundInPayload()) {
            privacyModeObjectsToUpdate.add(privacyModeObjectToUpdate);
          } else {
            mViwiServiceUtil.setResponseErrorMessage(
                400, "Bad JSON Payload: Missing JSON property names", requestResultHandler);
            return;
          }
        } else {
          mViwiServiceUtil.setResponseErrorMessage(
              404, "Element (UUID) not found or wrong query-parameters inside URL", requestResultHandler);
          return;
        }
      }
      // A mode change rewrites every group, so notification and persistence run on the group
      // wrappers this returns, not on the mode wrappers.
      Set<PrivacyGroupObjectToUpdate> privacyGroupObjectsUpdated =
          executePrivacyModeObjectUpdates(privacyModeObjectsToUpdate);
      notifyObserversAndConfigManagerAboutUpdates(requestResultHandler, privacyGroupObjectsUpdated);
    } else {
      // Nothing found, not allowed Resource
      mViwiServiceUtil.setResponseErrorMessage(400, "POST NOT ALLOWED", requestResultHandler);
      return;
    }
    // Reached only when the branch finished without an early return.
    mViwiServiceUtil.setResponseOkMessage(requestResultHandler);
  }

  /**
   * For each changed wrapper, replaces the stored group with its merged clone and then copies the
   * wrapper's fullPrivacyMode into every stored mode. Unchanged wrappers are only logged. The flag
   * is unboxed here, so it must be non-null for changed wrappers.
   */
  private void executePrivacyGroupObjectUpdates(
      Set<PrivacyGroupObjectToUpdate> privacyGroupObjectsToUpdate) {
    for (PrivacyGroupObjectToUpdate privacyGroupObjectToUpdate : privacyGroupObjectsToUpdate) {
      Log.d(
          LOG_TAG,
          "doPost: " + privacyGroupObjectToUpdate.getPrivacyGroupObject().toString());

      if (privacyGroupObjectToUpdate.isObjectChanged()) {
        Map<String, PrivacyGroupObject> privacyGroupsMap =
            ViwiServicePrivacySetupDataV1_6_1.getInstance().getPrivacyGroupsMap();
        privacyGroupsMap.put(privacyGroupObjectToUpdate.getId(),
            privacyGroupObjectToUpdate.getPrivacyGroupObject());
        Map<String, PrivacyModeObject> privacyModesMap =
            ViwiServicePrivacySetupDataV1_6_1.getInstance().getPrivacyModesMap();

        // Modes are mutated in place inside the store's map, so no write-back is needed for them.
        for (Map.Entry<String, PrivacyModeObject> entry : privacyModesMap.entrySet()) {
          if (privacyGroupObjectToUpdate.getFullPrivacyMode()) {
            // If fullPrivacyMode is on all privacygroups should be off so fullprivacy should be true
            entry.getValue().setFullPrivacy(true);
          } else {
            entry.getValue().setFullPrivacy(false);
          }
        }
      }
    }
  }

  /**
   * For each changed mode, stores its clone, then sets the six flags of every stored group to
   * false when full privacy is on, or to true when it is off. Example: fullPrivacy false→true
   * gives all six false. Each group then gets a wrapper built from a fresh clone, carrying the
   * mode's changed and found flags. Returns an empty set when no mode changed.
   */
  private Set<PrivacyGroupObjectToUpdate> executePrivacyModeObjectUpdates(
      Set<PrivacyModeObjectToUpdate> privacyModeObjectsToUpdate) {
    Set<PrivacyGroupObjectToUpdate> privacyGroupObjectsUpdated = new HashSet<>();
    for (PrivacyModeObjectToUpdate privacyModeObjectToUpdate : privacyModeObjectsToUpdate) {
      Boolean isObjectChanged = privacyModeObjectToUpdate.isObjectChanged();
      Boolean foundInPayload = privacyModeObjectToUpdate.isFoundInPayload();
      if (isObjectChanged) {
        Log.d(
            LOG_TAG,
            "doPost: " + privacyModeObjectToUpdate.getPrivacyModeObject().toString());
        Map<String, PrivacyModeObject> privacyModesMap =
            ViwiServicePrivacySetupDataV1_6_1.getInstance().getPrivacyModesMap();
        privacyModesMap.put(
            privacyModeObjectToUpdate.getId(), privacyModeObjectToUpdate.getPrivacyModeObject());

        Map<String, PrivacyGroupObject> privacyGroupsMap =
            ViwiServicePrivacySetupDataV1_6_1.getInstance().getPrivacyGroupsMap();
        // Groups are mutated in place in the store; the wrappers created below are clones taken
        // after that mutation, so they already hold the new flag values.
        for (Map.Entry<String, PrivacyGroupObject> entry : privacyGroupsMap.entrySet()) {
          if (privacyModeObjectToUpdate.getFullPrivacyMode()) {
            setAllPrivacyGroups(entry.getValue(), false);
          } else {
            setAllPrivacyGroups(entry.getValue(), true);
          }
          // Create also a privacyObject for the observer/configmanager update in notifyObservers
          Optional<PrivacyGroupObjectToUpdate> optionalPrivacyGroupObjectUpdated =
              createPrivacyGroupObjectToUpdate(
                  entry.getValue().getId(), isObjectChanged, foundInPayload);
          if (optionalPrivacyGroupObjectUpdated.isPresent()) {
            PrivacyGroupObjectToUpdate privacyGroupObjectUpdated =
                optionalPrivacyGroupObjectUpdated.get();
            privacyGroupObjectsUpdated.add(privacyGroupObjectUpdated);
          }
        }
      }
    }
    return privacyGroupObjectsUpdated;
  }

  /**
   * Sets only six flags; dormantData is left as it was, so a full-privacy switch does not touch
   * it.
   */
  private void setAllPrivacyGroups(PrivacyGroupObject privacyGroupObject, Boolean value) {
    privacyGroupObject.setAnonymousData(value);
    privacyGroupObject.setBalancedInterestData(value);
    privacyGroupObject.setConsentData(value);
    privacyGroupObject.setLocationData(value);
    privacyGroupObject.setPersonalData(value);
    privacyGroupObject.setTrackingData(value);
  }

  /**
   * For every changed wrapper, notifies the group uuid and then every mode uuid, so with N changed
   * groups each mode is notified N times. Each changed group's enabled set is then saved; a false
   * result from the configuration manager sets a 500 error that names the group. With no
   * configuration manager, saving is skipped silently.
   */
  private void notifyObserversAndConfigManagerAboutUpdates(
      ViwiRequestResultHandler requestResultHandler,
      Set<PrivacyGroupObjectToUpdate> privacyGroupObjectsToUpdate) {
    ViwiServicePrivacySetupDataV1_6_1 privacySetupData =
        ViwiServicePrivacySetupDataV1_6_1.getInstance();

    for (PrivacyGroupObjectToUpdate privacyGroupObjectToUpdate : privacyGroupObjectsToUpdate) {
      if (privacyGroupObjectToUpdate.isObjectChanged()) {
        privacySetupData.notifyChangedPrivacyGroupObject(privacyGroupObjectToUpdate.getId());
        for(String uuidModeObject : privacySetupData.getPrivacyModesMap().keySet()){
          privacySetupData.notifyChangedPrivacyModeObject(uuidModeObject);
        }

        // getConfigManager retries the service lookup on each call while it returns null.
        if (getConfigManager() != null) {
          if (getConfigManager()
                  .setEnabledPrivacyGroups(
                          getEnabledPrivacyGroupSet(privacyGroupObjectToUpdate.getPrivacyGroupObject()))
                  == false) {
            mViwiServiceUtil.setResponseErrorMessage(
                500,
                privacyGroupObjectToUpdate.getName() + " were set but cannot be saved",
                requestResultHandler);
          }
        }
      }
    }
  }

  /**
   * Collects each PrivacyGroupEnum whose mapped value is TRUE; null, false and unmapped constants
   * are all left out. Example: after full privacy is turned on, the six flags are false, so the
   * set holds at most DORMANT_DATA, and only when dormantData is true.
   */
  private EnumSet<PrivacyGroupEnum> getEnabledPrivacyGroupSet(PrivacyGroupObject privacyGroupMap) {
    EnumSet<PrivacyGroupEnum> enabledPrivacyGroup = EnumSet.noneOf(PrivacyGroupEnum.class);

    EnumSet.allOf(PrivacyGroupEnum.class)
        .forEach(
            privacyGroup -> {
              Boolean privacyGroupState = getPrivacyGroupObjectValueOf(privacyGroup, privacyGroupMap);
              if (privacyGroupState != null && privacyGroupState) {
                enabledPrivacyGroup.add(privacyGroup);
              }
            });
    return enabledPrivacyGroup;
  }

  /**
   * Returns empty when the uuid is not stored, which doPost reports as 404. Otherwise it wraps a
   * field-by-field clone, so edits during the merge do not reach the stored object until the
   * execute step writes the clone back. The initial fullPrivacyMode comes from the clone's
   * isFullPrivacy.
   */
  private Optional<PrivacyGroupObjectToUpdate> createPrivacyGroupObjectToUpdate(
      String uuid, Boolean isObjectChanged, Boolean isFoundInPayload) {
    PrivacyGroupObject storedPrivacyGroupObject =
        ViwiServicePrivacySetupDataV1_6_1.getInstance().getPrivacyGroupObject(uuid);
    if (null == storedPrivacyGroupObject) {
      return Optional.empty();
    }
    PrivacyGroupObject privacyGroupObjectToUpdate = clonePrivacyGroupObject(storedPrivacyGroupObject);
    PrivacyGroupObjectToUpdate postOnCollectionUpdate =
        new PrivacyGroupObjectToUpdate(
            privacyGroupObjectToUpdate, isObjectChanged, isFoundInPayload,
            privacyGroupObjectToUpdate.isFullPrivacy());
    // The wrapper was just constructed, so the Optional is always present here.
    return Optional.ofNullable(postOnCollectionUpdate);
  }

  /**
   * Mirrors createPrivacyGroupObjectToUpdate for modes; the initial fullPrivacyMode is the clone's
   * stored fullPrivacy value.
   */
  private Optional<PrivacyModeObjectToUpdate> createPrivacyModeObjectToUpdate(
      String uuid, Boolean isObjectChanged, Boolean isFoundInPayload) {
    PrivacyModeObject storedPrivacyModeObject =
        ViwiServicePrivacySetupDataV1_6_1.getInstance().getPrivacyModeObject(uuid);
    if (null == storedPrivacyModeObject) {
      return Optional.empty();
    }
    PrivacyModeObject privacyModeObjectToUpdate = clonePrivacyModeObject(storedPrivacyModeObject);
    PrivacyModeObjectToUpdate postOnCollectionUpdate =
        new PrivacyModeObjectToUpdate(
            privacyModeObjectToUpdate, isObjectChanged, isFoundInPayload,
            privacyModeObjectToUpdate.getFullPrivacy());
    return Optional.ofNullable(postOnCollectionUpdate);
  }

  /**
   * Runs the per-property merge once for each PrivacyGroupEnum constant, so the wrapper's flags
   * end up covering every property.
   */
  private void updatePrivacyGroupObjectToUpdate(
      PrivacyGroupObjectToUpdate privacyGroupObjectToUpdate,
      PrivacyGroupObject privacyGroupObjectFromPayload) {
    for (PrivacyGroupEnum privacyGroupEnum : PrivacyGroupEnum.values()) {
      updatePrivacyGroupObjectToUpdate(
          privacyGroupEnum, privacyGroupObjectToUpdate, privacyGroupObjectFromPayload);
    }
  }

  /**
   * Any non-null payload value marks the wrapper as found, whether it matches or not. Only a
   * stored value that is null or different marks the wrapper changed, writes the value and
   * recomputes fullPrivacyMode from the clone. Example: stored locationData true, payload
   * containing only locationData false → found, changed, locationData false, and every other
   * property is left as it was.
   */
  private void updatePrivacyGroupObjectToUpdate(
      PrivacyGroupEnum privacyGroupToUpdate,
      PrivacyGroupObjectToUpdate privacyGroupObjectToUpdate,
      PrivacyGroupObject privacyGroupObjectFromPayload) {
    // A null payload leaves both flags false, which doPost then reports as missing properties.
    if (null == privacyGroupObjectFromPayload) {
      return;
    }

    PrivacyGroupObject privacyGroupObject = privacyGroupObjectToUpdate.getPrivacyGroupObject();
    Boolean valueToUpdate = getPrivacyGroupObjectValueOf(privacyGroupToUpdate, privacyGroupObject);
    Boolean valueFromPayload =
        getPrivacyGroupObjectValueOf(privacyGroupToUpdate, privacyGroupObjectFromPayload);

    if (null != valueFromPayload) {
      privacyGroupObjectToUpdate.setIsFoundInPayload(true);
      if (valueToUpdate == null || valueToUpdate != valueFromPayload) {
        privacyGroupObjectToUpdate.setIsObjectChanged(true);
        setPrivacyGroupObjectValueOf(privacyGroupToUpdate, privacyGroupObject, valueFromPayload);
        Log.d(LOG_TAG, "Set PrivacyGroup " + privacyGroupToUpdate + " : " + valueFromPayload);

        privacyGroupObjectToUpdate.setFullPrivacyMode(privacyGroupObject.isFullPrivacy());
      }

    }
  }

  /**
   * Only fullPrivacy is read from the payload. A null value there leaves found false, giving 400
   * in doPost. When it differs from the stored value the wrapper is marked changed and
   * fullPrivacyMode takes the payload value. The clone's fullPrivacy is set to the payload value
   * even when nothing changed.
   */
  private void updatePrivacyModeObject(
      PrivacyModeObjectToUpdate privacyModeObjectToUpdate,
      PrivacyModeObject privacyModeObjectFromPayload) {
    if (null == privacyModeObjectFromPayload) {
      return;
    }
    PrivacyModeObject privacyModeObject = privacyModeObjectToUpdate.getPrivacyModeObject();
    Boolean valueToUpdate = privacyModeObject.getFullPrivacy();
    Boolean valueFromPayload = privacyModeObjectFromPayload.getFullPrivacy();

    if (null != valueFromPayload) {
      privacyModeObjectToUpdate.setIsFoundInPayload(true);
      if (valueToUpdate == null || valueToUpdate != valueFromPayload) {
        privacyModeObjectToUpdate.setIsObjectChanged(true);
      }
      if (privacyModeObjectToUpdate.isObjectChanged()) {
        // set FullPrivacyMode according to the fullprivacy value from the payload
        if (valueFromPayload) {
          privacyModeObjectToUpdate.setFullPrivacyMode(true);
        } else {
          privacyModeObjectToUpdate.setFullPrivacyMode(false);
        }
        privacyModeObjectToUpdate.setIsObjectChanged(true);
      }
      privacyModeObject.setFullPrivacy(valueFromPayload);
     Log.d(LOG_TAG,"Set PrivacyMode FULL PRIVACY : " + valueFromPayload);
    }

  }

  /**
   * Maps each enum constant to its getter. The names differ in two places: ANONYMOUS_CONSENT_DATA
   * reads consentData and ANONYMOUS_INTEREST_DATA reads balancedInterestData. Constants not listed
   * give null.
   */
  private Boolean getPrivacyGroupObjectValueOf(
      PrivacyGroupEnum privacyGroupType, PrivacyGroupObject privacyGroupObject) {
    Boolean value = null;
    switch (privacyGroupType) {
      case ANONYMOUS_CONSENT_DATA:
        value = privacyGroupObject.getConsentData();
        break;
      case PERSONAL_DATA:
        value = privacyGroupObject.getPersonalData();
        break;
      case LOCATION_DATA:
        value = privacyGroupObject.getLocationData();
        break;
      case TRACKING_DATA:
        value = privacyGroupObject.getTrackingData();
        break;
      case ANONYMOUS_DATA:
        value = privacyGroupObject.getAnonymousData();
        break;
      case ANONYMOUS_INTEREST_DATA:
        value = privacyGroupObject.getBalancedInterestData();
        break;
      case DORMANT_DATA:
        value = privacyGroupObject.getDormantData();
        break;
      default:
        break;
    }
    return value;
  }

  /**
   * Writes through the same mapping as getPrivacyGroupObjectValueOf; constants not listed are
   * ignored, so both methods must be changed together.
   */
  private void setPrivacyGroupObjectValueOf(
      PrivacyGroupEnum privacyGroupType, PrivacyGroupObject privacyGroupObject, Boolean value) {
    switch (privacyGroupType) {
      case ANONYMOUS_CONSENT_DATA:
        privacyGroupObject.setConsentData(value);
        break;
      case PERSONAL_DATA:
        privacyGroupObject.setPersonalData(value);
        break;
      case LOCATION_DATA:
        privacyGroupObject.setLocationData(value);
        break;
      case TRACKING_DATA:
        privacyGroupObject.setTrackingData(value);
        break;
      case ANONYMOUS_DATA:
        privacyGroupObject.setAnonymousData(value);
        break;
      case ANONYMOUS_INTEREST_DATA:
        privacyGroupObject.setBalancedInterestData(value);
        break;
      case DORMANT_DATA:
        privacyGroupObject.setDormantData(value);
        break;
      default:
        break;
    }
  }

  /**
   * Copies id, name, uri and the seven flag fields into a new object; only these fields carry over
   * into the object later stored by executePrivacyGroupObjectUpdates.
   */
  private PrivacyGroupObject clonePrivacyGroupObject(PrivacyGroupObject privacyGroupObject) {
    PrivacyGroupObject privacyGroupObjectToUpdate = new PrivacyGroupObject();
    privacyGroupObjectToUpdate.setId(privacyGroupObject.getId());
    privacyGroupObjectToUpdate.setName(privacyGroupObject.getName());
    privacyGroupObjectToUpdate.setUri(privacyGroupObject.getUri());
    privacyGroupObjectToUpdate.setAnonymousData(privacyGroupObject.getAnonymousData());
    privacyGroupObjectToUpdate.setBalancedInterestData(privacyGroupObject.getBalancedInterestData());
    privacyGroupObjectToUpdate.setConsentData(privacyGroupObject.getConsentData());
    privacyGroupObjectToUpdate.setLocationData(privacyGroupObject.getLocationData());
    privacyGroupObjectToUpdate.setPersonalData(privacyGroupObject.getPersonalData());
    privacyGroupObjectToUpdate.setTrackingData(privacyGroupObject.getTrackingData());
    privacyGroupObjectToUpdate.setDormantData(privacyGroupObject.getDormantData());
    return privacyGroupObjectToUpdate;
  }

  /**
   * Copies id, name, uri, dormantMode, fullPrivacy and permanentFlightMode; only these reach the
   * stored mode after a POST.
   */
  private PrivacyModeObject clonePrivacyModeObject(PrivacyModeObject privacyModeObject) {
    PrivacyModeObject privacyModeObjectToUpdate = new PrivacyModeObject();
    privacyModeObjectToUpdate.setId(privacyModeObject.getId());
    privacyModeObjectToUpdate.setName(privacyModeObject.getName());
    privacyModeObjectToUpdate.setUri(privacyModeObject.getUri());
    privacyModeObjectToUpdate.setDormantMode(privacyModeObject.getDormantMode());
    privacyModeObjectToUpdate.setFullPrivacy(privacyModeObject.getFullPrivacy());
    privacyModeObjectToUpdate.setPermanentFlightMode((privacyModeObject.getPermanentFlightMode()));
    return privacyModeObjectToUpdate;
  }

  /**
   * Every PUT is rejected with 403 whatever its path or payload.
   */
  @Override
  protected void doPut(
      String pathInfo,
      String element,
      Map<String, String[]> parameterMap,
      Object jsonPayload,
      ViwiRequestResultHandler requestResultHandler) {
    mViwiServiceUtil.setResponseErrorMessage(
        403, "PUT is not allowed for this service", requestResultHandler);
    Log.d(LOG_TAG, "doPut is not supported.");
  }

  /**
   * Every DELETE is rejected with 403 whatever its path.
   */
  @Override
  protected void doDelete(
      String pathInfo,
      String element,
      Map<String, String[]> parameterMap,
      ViwiRequestResultHandler requestResultHandler) {
    mViwiServiceUtil.setResponseErrorMessage(
        403, "DELETE is not allowed for this service", requestResultHandler);
    Log.d(LOG_TAG, "doDelete is not supported.");
  }

  /**
   * Records the element as this instance's single subscription uuid before any validation, so a
   * failed subscription still replaces the previous uuid. Sends the current object or list as the
   * first result, then registers as an observer of the data singleton; java.util.Observable does
   * not add the same observer twice. An unknown event url gives 404 and registers nothing.
   */
  @Override
  protected void doSubscribe(
      String eventUrl,
      String element,
      Map<String, String[]> parameterMap,
      ViwiRequestResultHandler requestResultHandler) {
    // A null or empty element means the subscription covers the whole collection, which is what
    // sendOnDataChangeMessage checks later.
    mSubscriptionUuid = element;
    if (eventUrl.contains(PrivacySetup.Resources.RESOURCE_PRIVACY_GROUPS.getResourceId())) {
      if (null != element && !element.isEmpty()) {
        PrivacyGroupObject privacyGroupObject =
            ViwiServicePrivacySetupDataV1_6_1.getInstance().getPrivacyGroupObject(element);
        if (null == privacyGroupObject) {
          mViwiServiceUtil.setResponseEventErrorMessage(
              404, "Subscription uri invalid", requestResultHandler);
          return;
        }
        requestResultHandler.set(privacyGroupObject);
      } else {
        List<PrivacyGroupObject> privacyGroupObjectList = new ArrayList();
        for (Map.Entry<String, PrivacyGroupObject> serviceEntry :
            ViwiServicePrivacySetupDataV1_6_1.getInstance().getPrivacyGroupsMap().entrySet()) {
          PrivacyGroupObject privacyGroupObject = serviceEntry.getValue();
          if (null != privacyGroupObject) {
            privacyGroupObjectList.add(privacyGroupObject);
          }
        }

        requestResultHandler.set(privacyGroupObjectList);
      }
      ViwiServicePrivacySetupDataV1_6_1.getInstance().addObserver(this);
    } else if (eventUrl.contains(PrivacySetup.Resources.RESOURCE_PRIVACY_MODES.getResourceId())) {
      if (null != element && !element.isEmpty()) {
        PrivacyModeObject privacyModeObject =
            ViwiServicePrivacySetupDataV1_6_1.getInstance().getPrivacyModeObject(element);
        if (null == privacyModeObject) {
          mViwiServiceUtil.setResponseEventErrorMessage(
              404, "Subscription uri invalid", requestResultHandler);
          return;
        }
        requestResultHandler.set(privacyModeObject);
      } else {
        List<PrivacyModeObject> privacyModeObjectList = new ArrayList();
        for (Map.Entry<String, PrivacyModeObject> serviceEntry :
            ViwiServicePrivacySetupDataV1_6_1.getInstance().getPrivacyModesMap().entrySet()) {
          PrivacyModeObject privacyModeObject = serviceEntry.getValue();
          if (null != privacyModeObject) {
            privacyModeObjectList.add(privacyModeObject);
          }
        }
        requestResultHandler.set(privacyModeObjectList);
      }
      ViwiServicePrivacySetupDataV1_6_1.getInstance().addObserver(this);
    } else {
      mViwiServiceUtil.setResponseEventErrorMessage(
          404, "Wrong event url: " + eventUrl, requestResultHandler);
    }
  }

  /**
   * Clears the uuid and removes the observer whatever the event url, so after unsubscribing from
   * either resource this instance gets no further change notifications.
   */
  @Override
  protected void doUnsubscribe(String eventUrl, String element, Map<String, String[]> parameterMap) {
    Log.d(LOG_TAG, "doUnsubscribe " + eventUrl + " " + element);
    mSubscriptionUuid = null;
    ViwiServicePrivacySetupDataV1_6_1.getInstance().deleteObserver(this);
  }

  /**
   * With periodicFlag set, sends the current state of the subscribed object (410 if it is gone) or
   * of the whole collection. Otherwise it sends only when the subscribed uuid contains the last
   * changed uuid, or the whole collection for a collection subscription, and then clears
   * mChangedUuid. Synchronized so that two sends do not overlap in consuming mChangedUuid.
   */
  @Override
  protected synchronized void sendOnDataChangeMessage(
      String eventUrl,
      Map<String, String[]> parameterMap,
      Boolean periodicFlag,
      ViwiDataListener dataListener) {
    if (dataListener == null) {
      Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl + "): No dataListener");
      return;
    }
    // The parsed fields are only logged; every event carries whole objects.
    String fieldsFilterElements = mViwiServiceUtil.getFieldFromEventUrl(eventUrl);
    Log.d(
        LOG_TAG,
        "SendOnDataChangeMessage (" + eventUrl + ") fields elemnts: " + fieldsFilterElements);

    if (periodicFlag) {
      // In the periodic path the two resource checks are separate ifs, not an else-if, so a url
      // matching both resource ids sends both payloads.
      if (eventUrl.contains(PrivacySetup.Resources.RESOURCE_PRIVACY_GROUPS.getResourceId())) {
        if (null != mSubscriptionUuid && !mSubscriptionUuid.isEmpty()) {
          PrivacyGroupObject privacyGroupObject =
              ViwiServicePrivacySetupDataV1_6_1.getInstance().getPrivacyGroupObject(mSubscriptionUuid);
          if (null != privacyGroupObject) {
            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, privacyGroupObject);
          } else {
            mViwiServiceUtil.setWebsocketEventErrorMessage(
                410, "Gone", eventUrl, parameterMap, dataListener);
          }
        } else {
          List<PrivacyGroupObject> privacyGroupObjectList = new ArrayList();
          for (Map.Entry<String, PrivacyGroupObject> serviceEntry :
              ViwiServicePrivacySetupDataV1_6_1.getInstance().getPrivacyGroupsMap().entrySet()) {
            PrivacyGroupObject privacyGroupObject = serviceEntry.getValue();
            if (null != privacyGroupObject) {
              privacyGroupObjectList.add(privacyGroupObject);
            }
          }
          dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, privacyGroupObjectList);
        }
      }

      if (eventUrl.contains(PrivacySetup.Resources.RESOURCE_PRIVACY_MODES.getResourceId())) {
        if (null != mSubscriptionUuid && !mSubscriptionUuid.isEmpty()) {
          PrivacyModeObject privacyModeObject =
              ViwiServicePrivacySetupDataV1_6_1.getInstance().getPrivacyModeObject(mSubscriptionUuid);
          if (null != privacyModeObject) {
            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, privacyModeObject);
          } else {
            mViwiServiceUtil.setWebsocketEventErrorMessage(
                410, "Gone", eventUrl, parameterMap, dataListener);
          }
        } else {
          List<PrivacyModeObject> privacyModeObjectList = new ArrayList();
          for (Map.Entry<String, PrivacyModeObject> serviceEntry :
              ViwiServicePrivacySetupDataV1_6_1.getInstance().getPrivacyModesMap().entrySet()) {
            PrivacyModeObject privacyModeObject = serviceEntry.getValue();
            if (null != privacyModeObject) {
              privacyModeObjectList.add(privacyModeObject);
            }
          }
          dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, privacyModeObjectList);
        }
      }
    } else {
      if (eventUrl.contains(PrivacySetup.Resources.RESOURCE_PRIVACY_GROUPS.getResourceId())) {
        if (null != mSubscriptionUuid && !mSubscriptionUuid.isEmpty()) {
          // Substring match: a subscribed uuid string that contains the changed uuid counts as a
          // hit; any other change sends nothing for this uuid subscription.
          if (mSubscriptionUuid.contains(mChangedUuid)) {
            PrivacyGroupObject privacyGroupObject =
                ViwiServicePrivacySetupDataV1_6_1.getInstance().getPrivacyGroupObject(mChangedUuid);
            if (null != privacyGroupObject) {
              dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, privacyGroupObject);
            } else {
              mViwiServiceUtil.setWebsocketEventErrorMessage(
                  410, "Gone", eventUrl, parameterMap, dataListener);
            }
          }
        } else {
          // A collection subscription gets the full list on any change, even a change to a mode.
          List<PrivacyGroupObject> privacyGroupObjectList = new ArrayList();
          for (Map.Entry<String, PrivacyGroupObject> serviceEntry :
              ViwiServicePrivacySetupDataV1_6_1.getInstance().getPrivacyGroupsMap().entrySet()) {
            PrivacyGroupObject privacyGroupObject = serviceEntry.getValue();
            if (null != privacyGroupObject) {
              privacyGroupObjectList.add(privacyGroupObject);
            }
          }
          dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, privacyGroupObjectList);
        }

        // Cleared after sending, so a later non-periodic send without a new notification does not
        // repeat this change.
        mChangedUuid = null;
      } else if (eventUrl.contains(PrivacySetup.Resources.RESOURCE_PRIVACY_MODES.getResourceId())) {
        if (null != mSubscriptionUuid && !mSubscriptionUuid.isEmpty()) {
          if (mSubscriptionUuid.contains(mChangedUuid)) {
            PrivacyModeObject privacyModeObject =
                ViwiServicePrivacySetupDataV1_6_1.getInstance().getPrivacyModeObject(mChangedUuid);
            if (null != privacyModeObject) {
              dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, privacyModeObject);
            } else {
              mViwiServiceUtil.setWebsocketEventErrorMessage(
                  410, "Gone", eventUrl, parameterMap, dataListener);
            }
          }
        } else {
          List<PrivacyModeObject> privacyModeObjectList = new ArrayList();
          for (Map.Entry<String, PrivacyModeObject> serviceEntry :
              ViwiServicePrivacySetupDataV1_6_1.getInstance().getPrivacyModesMap().entrySet()) {
            PrivacyModeObject privacyModeObject = serviceEntry.getValue();
            if (null != privacyModeObject) {
              privacyModeObjectList.add(privacyModeObject);
            }
          }
          dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, privacyModeObjectList);
        }
        // When the url matches neither resource, mChangedUuid is kept for a later send.
        mChangedUuid = null;
      }
    }
  }

  /**
   * Ignores non-String arguments. Only the latest uuid is kept, so several notifications before a
   * send leave just the last one; in notifyObserversAndConfigManagerAboutUpdates that last one is
   * a mode uuid.
   */
  @Override
  public void update(Observable o, Object changedObjectUuid) {
    if (changedObjectUuid instanceof String) {
      mChangedUuid = ((String) changedObjectUuid);
      Log.d(LOG_TAG, "Updated Object in Privacysetup: uuid = " + mChangedUuid);
      startUpdateLimitTimer();
    }
  }

  /**
   * Lazily looks up the configuration manager service.
   */
  private IConfigurationManagerIntern getConfigManager() {
    // The lookup is retried on every call until it returns a non-null service.
    if (mConfigManager == null) {
      mConfigManager =
          (IConfigurationManagerIntern)
              ServiceManager.getSystemServiceInterface("configurationService");
    }
    return mConfigManager;
  }

  /**
   * Returns the same static instance that the service-root GET attaches.
   */
  @Override
  public ServiceObject getServiceObject() {
    return sServiceObject;
  }

  @Override
  public List<String> getResourceList(){
    // Builds a new list on each call, with groups first and then modes.
    return new ArrayList(){{
      add(PrivacySetup.Resources.RESOURCE_PRIVACY_GROUPS.getResourceId());
      add(PrivacySetup.Resources.RESOURCE_PRIVACY_MODES.getResourceId());
    }};
  }

  /**
   * Runs during static initialisation, so PrivacySetup must be usable when the class loads; the
   * versions array holds exactly one version.
   */
  private static ServiceObject constructServiceObject() {
    ServiceObject serviceObject =
        constructCommonServiceObject(PrivacySetup.getInstance().getServiceId());
    serviceObject.setVersions(new String[] {PrivacySetup.getInstance().getServiceVersion()});
    return serviceObject;
  }

  /**
   * Per-request working state for one group: the cloned object being merged, whether the merge
   * changed it, whether the payload named any group property, and the full-privacy state after the
   * merge. As a non-static inner class, each instance also holds a reference to the enclosing
   * service.
   */
  private class PrivacyGroupObjectToUpdate {
    private PrivacyGroupObject mPrivacyGroupObject;
    private Boolean mIsObjectChanged;
    private Boolean mIsFoundInPayload;
    private Boolean mFullPrivacyMode;

    public PrivacyGroupObjectToUpdate(
        PrivacyGroupObject privacyGroupObject,
        Boolean objectChanged,
        Boolean foundInPayload,
        Boolean fullPrivacyMode) {
      mPrivacyGroupObject = privacyGroupObject;
      mIsObjectChanged = objectChanged;
      mIsFoundInPayload = foundInPayload;
      mFullPrivacyMode = fullPrivacyMode;
    }

    public PrivacyGroupObject getPrivacyGroupObject() {
      return mPrivacyGroupObject;
    }

    public void setPrivacyGroupObject(PrivacyGroupObject privacyGroupObject) {
      mPrivacyGroupObject = privacyGroupObject;
    }

    public Boolean isObjectChanged() {
      return mIsObjectChanged;
    }

    public void setIsObjectChanged(Boolean isObjectChanged) {
      mIsObjectChanged = isObjectChanged;
    }

    public Boolean isFoundInPayload() {
      return mIsFoundInPayload;
    }

    public void setIsFoundInPayload(Boolean isFoundInPayload) {
      mIsFoundInPayload = isFoundInPayload;
    }

    /**
     * Delegates to the wrapped clone; executePrivacyGroupObjectUpdates writes the clone back into
     * the store under this id.
     */
    public String getId() {
      return mPrivacyGroupObject.getId();
    }

    public String getName() {
      return mPrivacyGroupObject.getName();
    }

    public String getUri() {
      return mPrivacyGroupObject.getUri();
    }

    public void setFullPrivacyMode(Boolean fullPrivacyMode) {
      mFullPrivacyMode = fullPrivacyMode;
    }

    public Boolean getFullPrivacyMode() {
      return mFullPrivacyMode;
    }

    /**
     * Compares all four fields, including the mutable flags, so a wrapper changed after being put
     * into a HashSet may no longer be found there.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PrivacyGroupObjectToUpdate that = (PrivacyGroupObjectToUpdate) o;
      return Objects.equals(mPrivacyGroupObject, that.mPrivacyGroupObject)
          && Objects.equals(mIsObjectChanged, that.mIsObjectChanged)
          && Objects.equals(mIsFoundInPayload, that.mIsFoundInPayload)
          && Objects.equals(mFullPrivacyMode, that.mFullPrivacyMode);
    }

    @Override
    public int hashCode() {
      return Objects.hash(mPrivacyGroupObject, mIsObjectChanged, mIsFoundInPayload, mFullPrivacyMode);
    }
  }

  /**
   * Same role as PrivacyGroupObjectToUpdate for one mode; here fullPrivacyMode follows the
   * payload's fullPrivacy value once the mode is marked changed.
   */
  private class PrivacyModeObjectToUpdate {
    private PrivacyModeObject mPrivacyModeObject;
    private Boolean mIsObjectChanged;
    private Boolean mIsFoundInPayload;
    private Boolean mFullPrivacyMode;

    public PrivacyModeObjectToUpdate(
        PrivacyModeObject privacyModeObject,
        Boolean objectChanged,
        Boolean foundInPayload,
        Boolean fullPrivacyMode) {
      mPrivacyModeObject = privacyModeObject;
      mIsObjectChanged = objectChanged;
      mIsFoundInPayload = foundInPayload;
      mFullPrivacyMode = fullPrivacyMode;
    }

    public PrivacyModeObject getPrivacyModeObject() {
      return mPrivacyModeObject;
    }

    public void setPrivacyModeObject(PrivacyModeObject privacyModeObject) {
      mPrivacyModeObject = privacyModeObject;
    }

    public Boolean isObjectChanged() {
      return mIsObjectChanged;
    }

    public void setIsObjectChanged(Boolean isObjectChanged) {
      mIsObjectChanged = isObjectChanged;
    }

    public Boolean isFoundInPayload() {
      return mIsFoundInPayload;
    }

    public void setIsFoundInPayload(Boolean isFoundInPayload) {
      mIsFoundInPayload = isFoundInPayload;
    }

    /**
     * The store key used when executePrivacyModeObjectUpdates writes the clone back.
     */
    public String getId() {
      return mPrivacyModeObject.getId();
    }

    public String getName() {
      return mPrivacyModeObject.getName();
    }

    public String getUri() {
      return mPrivacyModeObject.getUri();
    }

    public void setFullPrivacyMode(Boolean fullPrivacyMode) {
      mFullPrivacyMode = fullPrivacyMode;
    }

    public Boolean getFullPrivacyMode() {
      return mFullPrivacyMode;
    }

    /**
     * Same rule as the group wrapper: the hash follows mutable fields, so the merge must finish
     * before the wrapper is put into a set.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      PrivacyModeObjectToUpdate that = (PrivacyModeObjectToUpdate) o;
      return Objects.equals(mPrivacyModeObject, that.mPrivacyModeObject)
          && Objects.equals(mIsObjectChanged, that.mIsObjectChanged)
          && Objects.equals(mIsFoundInPayload, that.mIsFoundInPayload)
          && Objects.equals(mFullPrivacyMode, that.mFullPrivacyMode);
    }

    @Override
    public int hashCode() {
      return Objects.hash(mPrivacyModeObject, mIsObjectChanged, mIsFoundInPayload, mFullPrivacyMode);
    }
  }
}
