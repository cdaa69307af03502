/*
 * Keeps the in-memory state of the privacy setup service as a lazily created singleton: one map of
 * privacy group objects and one of privacy mode objects, each keyed by a name-based UUID string.
 * The constructor seeds a single default group and mode, subscribes to the SIM operational status
 * topic, and then copies the enabled privacy groups from the configuration service into the
 * default group. From that group it derives the mode's full-privacy and flight-mode flags. Changes
 * are announced through the inherited Observable mechanism with the changed object's UUID as the
 * argument, so observers must be added to the instance returned by getInstance.
 */
package coreservices.viwi;

import coreservices.configuration.IConfigurationManagerIntern;
import coreservices.configuration.type.PrivacyGroupEnum;

import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mitetec.os.Bundle;
import mitetec.os.ServiceManager;
import mitetec.util.Log;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

import viwi.common.v1_0.ViwiResource;
import viwi.privacysetup.v1_6_1.PrivacySetup;
import viwi.privacysetup.v1_6_1.models.PrivacyGroupObject;
import viwi.privacysetup.v1_6_1.models.PrivacyModeObject;

/**
 * Singleton class which holds the PrivacyGroupObject(s) and PrivacyModeObject(s).
 * Once the privacyGroup or privacyMode object is updated, it notifies all the observers.
 *
 */
public final class ViwiServicePrivacySetupDataV1_6_1 extends Observable {

  // Members
  // ---------------------------------------------------------------------------------------------------------------------------------------------------
  private static final String LOG_TAG = "ViwiServicePrivacySetupDataV1_6_0";
  /**
   * Created on the first getInstance call and never replaced afterwards.
   */
  private static ViwiServicePrivacySetupDataV1_6_1 instance = null;
  /**
   * Keyed by the UUID string from getPrivacyGroupUuid; getPrivacyGroupsMap hands out this same
   * map, so callers' changes land here directly.
   */
  private final Map<String, PrivacyGroupObject> mPrivacyGroupsMap = new ConcurrentHashMap<String, PrivacyGroupObject>();
  private final Map<String, PrivacyModeObject> mPrivacyModesMap = new ConcurrentHashMap<String, PrivacyModeObject>();
  /**
   * Fixed at class load from the root UUID plus the service id and the group resource id; every
   * group UUID is derived under it, so the same name always yields the same UUID.
   */
  private static final UUID NAMESPACE_PRIVACY_GROUPS = ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID,
      PrivacySetup.getInstance().getServiceId() + PrivacySetup.Resources.RESOURCE_PRIVACY_GROUPS.getResourceId());
  private static final String PRIVACY_GROUPS_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_PRIVACY_GROUP_1_6);
  private static final UUID NAMESPACE_PRIVACY_MODES = ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID,
      PrivacySetup.getInstance().getServiceId() + PrivacySetup.Resources.RESOURCE_PRIVACY_MODES.getResourceId());
  private static final String PRIVACY_MODES_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_PRIVACY_MODE);
  /**
   * Serves both as the stored name of the default entries and as the key used to find them again
   * in the update methods.
   */
  static final String DEFAULT_PRIVACY_GROUP_NAME = "privacyGroups";
  static final String DEFAULT_PRIVACY_MODE_NAME = "privacyModes";
  /**
   * Starts false and stays so until the first non-null SIM status message arrives.
   */
  private boolean mIsSimOperational = false;

  // Constructors
  // ---------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * Constructor
   */
  private ViwiServicePrivacySetupDataV1_6_1() {
    super();
    PrivacyGroupObject privacyGroup = new PrivacyGroupObject();
    // Id and URI share one UUID, so the URI is the resource path with the id appended.
    String privacyGroupUuid = getPrivacyGroupUuid(DEFAULT_PRIVACY_GROUP_NAME);
    privacyGroup.setId(privacyGroupUuid);
    privacyGroup.setName(DEFAULT_PRIVACY_GROUP_NAME);
    privacyGroup.setUri(PRIVACY_GROUPS_URI + privacyGroupUuid);
    mPrivacyGroupsMap.put(privacyGroupUuid, privacyGroup);

    PrivacyModeObject privacyMode = new PrivacyModeObject();
    String privacyModeUuid = getPrivacyModeUuid(DEFAULT_PRIVACY_MODE_NAME);
    privacyMode.setId(privacyModeUuid);
    privacyMode.setName(DEFAULT_PRIVACY_MODE_NAME);
    privacyMode.setUri(PRIVACY_MODES_URI + privacyModeUuid);
    // Flight mode starts false, so updateFlightMode notifies only if the configuration derives
    // true.
    privacyMode.setPermanentFlightMode(false);
    mPrivacyModesMap.put(privacyModeUuid, privacyMode);

    MessageBroker mMessageBroker = new MessageBroker();
    // Instance field initializers run before this body, so the listener is already built when it
    // is subscribed.
    mMessageBroker.subscribe(SystemPubSubTopic.CoreServiceManagemenet.SIM_OPERATIONAL_STATUS, mSimOperationalStatusListener);

    // Must come after both default entries are in the maps, or the load finds nothing and only
    // logs a warning. No observer can have been added yet, so the notifications it sends reach no
    // one.
    loadEnabledPrivacyGroupObjectFromConfigurationManager();
  }

  // Methods
  // ---------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * Singleton pattern. Returns the newly, or already created instance of the data model
   *
   * @return
   *         the data model for ViwiServicePrivacySetup.
   */
  public static synchronized ViwiServicePrivacySetupDataV1_6_1 getInstance() {
    // Synchronized so that concurrent first calls build only one instance and subscribe only once.
    if (instance == null) {
      instance = new ViwiServicePrivacySetupDataV1_6_1();
    }
    return instance;
  }

  /**
   * Returns the live map, not a copy.
   */
  public Map<String, PrivacyGroupObject> getPrivacyGroupsMap() {
    return mPrivacyGroupsMap;
  }

  public Map<String, PrivacyModeObject> getPrivacyModesMap() {
    return mPrivacyModesMap;
  }

  /**
   * A null id returns null instead of reaching the map, since ConcurrentHashMap rejects null keys.
   */
  public PrivacyGroupObject getPrivacyGroupObject(String uuid) {
    return uuid != null ? mPrivacyGroupsMap.get(uuid) : null;
  }

  public PrivacyModeObject getPrivacyModeObject(String uuid) {
    return uuid != null ? mPrivacyModesMap.get(uuid) : null;
  }

  /**
   * Recomputes the default mode's UUID to find it. If that entry has been removed from the map,
   * nothing changes and no one is notified.
   */
  public void updateDormantMode(boolean dormantMode) {
    PrivacyModeObject privacyModeObject = mPrivacyModesMap.get(getPrivacyModeUuid(DEFAULT_PRIVACY_MODE_NAME));
    if (privacyModeObject != null) {
      privacyModeObject.setDormantMode(dormantMode);
      // setChanged must come first, or Observable.notifyObservers returns without calling anyone.
      setChanged();
      notifyObservers(privacyModeObject.getId());
    }
  }

  /**
   * Helper method to notify observers that a change in the privacy group has occurred.
   * Observers SHALL handle the expected uuid.
   *
   * @param changedPrivacyGroupUuid
   *          the {@link String} containing the uuid
   */
  public void notifyChangedPrivacyGroupObject(Object changedPrivacyGroupUuid) {
    setChanged();
    notifyObservers(changedPrivacyGroupUuid);
  }

  /**
   * Helper method to notify observers that a change in the privacy mode has occurred.
   * Observers SHALL handle the expected uuid.
   *
   * @param changedPrivacyModeUuid
   *          the {@link String} containing the uuid
   */
  public void notifyChangedPrivacyModeObject(Object changedPrivacyModeUuid) {
    setChanged();
    notifyObservers(changedPrivacyModeUuid);
  }

  /**
   * Lowercases the name before hashing, so "PrivacyGroups" and "privacyGroups" give the same UUID.
   * A null name returns null.
   */
  public synchronized String getPrivacyGroupUuid(String privacyGroupName) {
    if (null != privacyGroupName) {
      return ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_PRIVACY_GROUPS, privacyGroupName.toLowerCase()).toString();
    }

    return null;
  }

  /**
   * Uses the same scheme as getPrivacyGroupUuid but under the privacy modes namespace, so one name
   * gives different UUIDs for a group and a mode.
   */
  public synchronized String getPrivacyModeUuid(String privacyModeName) {
    if (null != privacyModeName) {
      return ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_PRIVACY_MODES, privacyModeName.toLowerCase()).toString();
    }

    return null;
  }

  /**
   * Reflects the most recent non-null value published on the SIM operational status topic.
   */
  public boolean isSimOperational() {
    return mIsSimOperational;
  }


  // Private methods
  // ---------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * Reads the enabled privacy groups from the configuration manager and updates
   * the default privacy group and privacy mode objects accordingly.
   */
  void loadEnabledPrivacyGroupObjectFromConfigurationManager() {
    // Get privacy groups and privacy modes from maps
    String privacyGroupUuid = getPrivacyGroupUuid(DEFAULT_PRIVACY_GROUP_NAME);
    String privacyModeUuid = getPrivacyModeUuid(DEFAULT_PRIVACY_MODE_NAME);
    PrivacyGroupObject privacyGroupObject = mPrivacyGroupsMap.get(privacyGroupUuid);
    PrivacyModeObject privacyModeObject = mPrivacyModesMap.get(privacyModeUuid);
    // Only the default entries are updated; if either was removed from the maps, the configuration
    // is not read at all.
    if (null != privacyModeObject && privacyGroupObject != null) {

      IConfigurationManagerIntern mConfigManager = (IConfigurationManagerIntern) ServiceManager
          .getSystemServiceInterface("configurationService");

      if (null != mConfigManager) {
        // Each flag becomes true only if its enum is in the set, so an empty set clears all seven.
        Set<PrivacyGroupEnum> privacyGroups = mConfigManager.getEnabledPrivacyGroups();
        if (privacyGroups != null) {
          privacyGroupObject.setAnonymousData(privacyGroups.contains(PrivacyGroupEnum.ANONYMOUS_DATA));
          privacyGroupObject.setBalancedInterestData(privacyGroups.contains(PrivacyGroupEnum.ANONYMOUS_INTEREST_DATA));
          privacyGroupObject.setConsentData(privacyGroups.contains(PrivacyGroupEnum.ANONYMOUS_CONSENT_DATA));
          privacyGroupObject.setLocationData(privacyGroups.contains(PrivacyGroupEnum.LOCATION_DATA));
          privacyGroupObject.setPersonalData(privacyGroups.contains(PrivacyGroupEnum.PERSONAL_DATA));
          privacyGroupObject.setTrackingData(privacyGroups.contains(PrivacyGroupEnum.TRACKING_DATA));
          privacyGroupObject.setDormantData(privacyGroups.contains(PrivacyGroupEnum.DORMANT_DATA));
          // The derived flags are read from the group object, so these calls must run after the
          // seven setters.
          updateFullPrivacy(privacyGroupObject, privacyModeObject);
          updateFlightMode(privacyGroupObject, privacyModeObject);
          // The group notification is sent on every successful load, even when no flag changed,
          // unlike the mode updates.
          notifyChangedPrivacyGroupObject(privacyGroupUuid);
        } else {
          Log.w(LOG_TAG, "Could not get PrivacyGroups from ConfigManager");
        }

      } else {
        Log.e(LOG_TAG, "Could not get ConfigManager from ServiceManager");
      }
    } else {
      Log.w(LOG_TAG, "Default privacy group element not found");
    }

  }

  /**
   * Copies the group's derived flight-mode value into the mode object only when it differs or the
   * mode has none. For example, group true and mode false sets true and notifies once with the
   * mode's id, while true and true does nothing. A null derived value leaves the mode unchanged
   * and logs an error.
   */
  private void updateFlightMode(PrivacyGroupObject privacyGroupObject, PrivacyModeObject privacyModeObject) {
    // Update the flight mode
    Boolean flightModeFromGroups = privacyGroupObject.isFlightMode();
    if (null != flightModeFromGroups) {
      Boolean flightMode = privacyModeObject.getPermanentFlightMode();
      if ((null == flightMode) || (!flightMode.equals(flightModeFromGroups))) {
        privacyModeObject.setPermanentFlightMode(flightModeFromGroups);
        notifyChangedPrivacyModeObject(privacyModeObject.getId());
      }
    } else {
      Log.e(LOG_TAG, "Could not calculate flightMode, one or more privacy groups are null");
    }

  }

  /**
   * Uses the same compare-then-notify pattern as updateFlightMode for the full-privacy flag, so
   * one load can send up to two mode notifications before the group one.
   */
  private void updateFullPrivacy(PrivacyGroupObject privacyGroupObject, PrivacyModeObject privacyModeObject) {
    // Update the full privacy
    Boolean fullPrivacyFromGroups = privacyGroupObject.isFullPrivacy();
    if (null != fullPrivacyFromGroups) {
      Boolean fullPrivacy = privacyModeObject.getFullPrivacy();
      if ((null == fullPrivacy) || !(fullPrivacy.equals(fullPrivacyFromGroups))) {
        privacyModeObject.setFullPrivacy(fullPrivacyFromGroups);
        notifyChangedPrivacyModeObject(privacyModeObject.getId());
      }
    } else {
      Log.e(LOG_TAG, "Could not calculate fullPrivacy, one or more privacy groups are null");
    }

  }

  // ---------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * MessageBroker callback implementation
   */
  // ---------------------------------------------------------------------------------------------------------------------------------------------------
  private final MessageListener<Boolean> mSimOperationalStatusListener = new MessageListener<Boolean>() {
    @Override
    public void onMessage(PubSubTopic topic, Boolean message, Bundle metadata) {
      // A null message is ignored, which keeps the last known status.
      if (message != null) {
        mIsSimOperational = message;
      }
    }
  };

}
