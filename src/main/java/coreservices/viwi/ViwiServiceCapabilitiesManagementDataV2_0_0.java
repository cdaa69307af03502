/*
 * Keeps one process-wide map of ECU capability objects keyed by id, writes it to a JSON file and
 * reports changes in two ways. Each add or delete saves the whole map, restarts a five-second
 * timer that later tells the configuration service that capabilities changed, and sends Observable
 * observers one message map per changed id. Restoring from the file replaces the map, cancels any
 * pending timer and tells the configuration service at once. getInstance lazily creates the single
 * instance, and deleteEcuCapabilities and the change handlers synchronize on it.
 */
package coreservices.viwi;

import coreservices.configuration.IConfigurationManagerIntern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mitetec.os.ServiceManager;
import mitetec.util.Log;

import viwi.capabilitiesmanagement.v2_0_0.CapabilitiesManagement;
import viwi.capabilitiesmanagement.v2_0_0.jsonconverter.EcuCapabilityObjectJsonConverter;
import viwi.capabilitiesmanagement.v2_0_0.models.EcuCapabilityObject;
import viwi.capabilitiesmanagement.v2_0_0.models.SupportedWireframeCompressionTypes;
import viwi.common.v1_0.ViwiResource;

public class ViwiServiceCapabilitiesManagementDataV2_0_0 extends Observable {
    private final static String LOG_TAG = ViwiServiceCapabilitiesManagementDataV2_0_0.class.getSimpleName();
    private static ViwiServiceCapabilitiesManagementDataV2_0_0 instance = null;

    /**
     * Keyed by capability id. restoreCapabilities replaces this map object, so a reference taken
     * earlier from getCapabilityObjectMap keeps pointing at the old map.
     */
    private Map<String, EcuCapabilityObject> mEcuCapabilitiesMap = new ConcurrentHashMap<>();
    /**
     * Namespace for getCapabilityObjectUuid, derived from ROOT_UUID and the service id
     * concatenated with the resource id.
     */
    private static final UUID NAMESPACE_CAPABILITIES = ViwiUUIDType5
            .nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID,
                    CapabilitiesManagement.getInstance().getServiceId()
                            + CapabilitiesManagement.Resources.RESOURCE_ECU_CAPABILITIES.getResourceId());
    /**
     * Prefix for each object's uri; the id is appended with no separator added here.
     */
    private static final String CAPABILITIES_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_ECU_CAPABILITY);
    // file names to restore capabilities
    private static final String CAPABILITIES_FILE = "ViwiCapabilitiesV2_0_0.json";
    // json converters
    private final EcuCapabilityObjectJsonConverter mCapJsonConverter = new EcuCapabilityObjectJsonConverter();
    // some helper classes
    private final ViwiServiceUtil mViwiServiceUtil = new ViwiServiceUtil();
    /**
     * Filled lazily by getConfigManager and left null while the lookup fails, so each notification
     * tries the lookup again.
     */
    private IConfigurationManagerIntern mConfigManager;
    // timers
    private Timer mNotifyCapabilitiesTimer = null;

    /*Holds the Message Content for Capability Change Indication Message*/
    private Map<String, Object> mMessageMap;

    private ViwiServiceCapabilitiesManagementDataV2_0_0() {
    }

    public static synchronized ViwiServiceCapabilitiesManagementDataV2_0_0 getInstance() {
        if (null == instance) {
            instance = new ViwiServiceCapabilitiesManagementDataV2_0_0();
        }
        return instance;
    }

    /**
     * reload capability list from json file
     */
    void restoreCapabilities() {
        Log.d(LOG_TAG, "Restore Capabilities");

        // Only a Map result is used; a non-null result of any other type is ignored without a log
        // entry.
        Object viwiData = mViwiServiceUtil.getViwiDataFromJsonFile(CAPABILITIES_FILE, mCapJsonConverter);
        if (null == viwiData)
            Log.e(LOG_TAG, "restore capabilities error");
        else if (viwiData instanceof Map) {
            // this will kick out existing/dynamic capabilities
            mEcuCapabilitiesMap = (Map<String, EcuCapabilityObject>) viwiData;
            // The restored map supersedes any pending change, and the configuration service is
            // told right below, so a still-running timer would only send a second notification
            // five seconds later.
            stopNotifyCapabilitiesTimer();
            notifyConfigurationManager();
        }
    }

    /**
     * Returns the live map rather than a copy; changes made through it skip saving and all
     * notifications.
     */
    Map<String, EcuCapabilityObject> getCapabilityObjectMap() {
        return mEcuCapabilitiesMap;
    }

    /**
     * A null id returns null instead of reaching the map, where ConcurrentHashMap.get(null) would
     * throw.
     */
    public EcuCapabilityObject getCapabilityObject(final String uuid) {
        if (uuid != null) {
            return mEcuCapabilitiesMap.get(uuid);
        }
        return null;
    }


    /**
     * A new map is built per message, so each observer gets its own keys uuid, changedMap and uri.
     * setChanged must come first, or notifyObservers sends nothing. Observers run on the calling
     * thread.
     */
    private void setAndNotifyChanges(final String changedUuid, boolean resourceChanged, final String uri) {
        mMessageMap = new HashMap<>();
        mMessageMap.put("uuid", changedUuid);
        mMessageMap.put("changedMap", resourceChanged);
        mMessageMap.put("uri", uri);
        setChanged();
        notifyObservers(mMessageMap);
    }

    /**
     * Lowercasing makes "Display" and "display" produce the same UUID string; a null name yields
     * null.
     */
    synchronized String getCapabilityObjectUuid(final String name) {
        if (null != name) {
            return ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_CAPABILITIES, name.toLowerCase()).toString();
        }
        return null;
    }

    /**
     * Case-sensitive linear scan that returns the first object with an equal name; name must not
     * be null.
     */
    private EcuCapabilityObject getEcuCapabilityObject(final String name) {
        for (EcuCapabilityObject ecuCapabilityObject : mEcuCapabilitiesMap.values()) {
            if (name.equals(ecuCapabilityObject.getName())) {
                return ecuCapabilityObject;
            }
        }

        return null;
    }

    /**
     * Validation of a new capability object
     *
     * @param ecuCapabilityObject object
     * @return result
     */
    boolean checkEcuCapability(EcuCapabilityObject ecuCapabilityObject) {
        // All four checks run even after one fails, so every problem is logged. Empty strings
        // count as invalid, like null.
        boolean result = true;

        final String name = ecuCapabilityObject.getName();
        final String partNumber = ecuCapabilityObject.getPartNumber();
        final String softwareVersion = ecuCapabilityObject.getSoftwareVersion();
        final SupportedWireframeCompressionTypes supportedWireframeCompressionTypes = ecuCapabilityObject.getSupportedWireframeCompressionTypes();

        if (null == name || name.isEmpty()) {
            Log.e(LOG_TAG, "Invalid name for Capability object");
            result = false;
        }
        if (null == partNumber || partNumber.isEmpty()) {
            Log.e(LOG_TAG, "Invalid part number for Capability object");
            result = false;
        }
        if (null == softwareVersion || softwareVersion.isEmpty()) {
            Log.e(LOG_TAG, "Invalid software Version for Capability object");
            result = false;
        }
        if (null == supportedWireframeCompressionTypes) {
            Log.e(LOG_TAG, "Invalid supportedWireframeCompressionTypes for Capability object");
            result = false;
        }

        if (!result) {
            Log.e(LOG_TAG, "CAPABILITY MALFORMED");
        }

        return result;
    }


    /*!
     * Adds ECU capabilities to the map.
     *
     * Places ECU capabilities into the map of hashed capabilities.
     */
    public void addEcuCapability(String id, EcuCapabilityObject ecuCapabilityObject) {
        // Overwrites the object's id and uri and replaces any entry with the same id. For example,
        // id "abc" gives uri CAPABILITIES_URI + "abc". It then saves and notifies.
        ecuCapabilityObject.setId(id);

        ecuCapabilityObject.setUri(CAPABILITIES_URI + id);
        mEcuCapabilitiesMap.put(id,
                ecuCapabilityObject);
        onListChanged(id, true, CAPABILITIES_URI + id);
    }


    /*!
     * Deletes all given capabilities; if one is unknown, the already removed ones are put back.
     *
     * @param ids Capabilities IDs
     * @return true if all capabilities were deleted
     */
    synchronized boolean deleteEcuCapabilities(String[] ids) {
        // Holds the removed entries so they can be put back. For example, with ids [a, b, x] where
        // x is unknown, a and b are removed and then restored when x is reached, and false is
        // returned with no save or notification. A duplicate id fails in the same way, because its
        // second occurrence is no longer in the map.
        Map<String, EcuCapabilityObject> ecuCapabilityObjectMap = new HashMap<>();
        for (final String uuid : ids) {
            if (mEcuCapabilitiesMap.containsKey(uuid)) {
                ecuCapabilityObjectMap.put(uuid, mEcuCapabilitiesMap.get(uuid));
                mEcuCapabilitiesMap.remove(uuid); // delete local ecu
            } else {
                if (!ecuCapabilityObjectMap.isEmpty()) {
                    mEcuCapabilitiesMap.putAll(ecuCapabilityObjectMap);
                }
                return false;
            }
        }
        // Reached only after every id was removed: one save, one timer restart, then one observer
        // message per id.
        onListCollectionChanged(ids, true);
        return true;
    }


    // ---- private helper ----
    private synchronized void onListChanged(final String uuid, boolean isMapChanged, String uri) {
        Log.i(LOG_TAG, "onListChanged: uuid=" + uuid);

        // The file is written before observers hear of the change, so they see the saved state.
        saveCapabilitiesToJsonFile();

        notifyCapabilitiesChanged();
        setAndNotifyChanges(uuid, isMapChanged, uri);
    }


    private synchronized void onListCollectionChanged(final String[] uuids, boolean isMapChanged) {
        Log.i(LOG_TAG, "onListCollectionChanged");

        saveCapabilitiesToJsonFile();
        notifyCapabilitiesChanged();
        for (String uuid : uuids) {
            Log.i(LOG_TAG, "onListCollectionChanged: UUID=" + uuid);
            setAndNotifyChanges(uuid, isMapChanged, CAPABILITIES_URI + uuid);
        }
    }

    public synchronized void notifyCapabilitiesChanged() {
        startNotifyCapabilitiesTimer();
    }

    private void startNotifyCapabilitiesTimer() {
        // Cancelling first makes this a debounce. A burst of changes within five seconds yields
        // one notification five seconds after the last change.
        stopNotifyCapabilitiesTimer();

        Log.d(LOG_TAG, "startNotifyCapabilitiesTimer for 5sec");
        // Daemon thread, so a pending timer does not keep the JVM running.
        mNotifyCapabilitiesTimer = new Timer(true);

        TimerTask mNotifyCapabilitiesTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread. The null check skips the notification when the timer
                // has already been stopped and cleared.
                if (null != mNotifyCapabilitiesTimer) {
                    notifyConfigurationManager();
                    stopNotifyCapabilitiesTimer();
                }
            }
        };

        // delay notification to Configuration Manager for some seconds
        mNotifyCapabilitiesTimer.schedule(mNotifyCapabilitiesTimerTask, 5000);
    }


    private void stopNotifyCapabilitiesTimer() {
        if (null != mNotifyCapabilitiesTimer) {
            Log.d(LOG_TAG, "Stop NotifyCapabilitiesTimer");
            mNotifyCapabilitiesTimer.cancel();
            mNotifyCapabilitiesTimer.purge();
            mNotifyCapabilitiesTimer = null;
        }
    }

    private IConfigurationManagerIntern getConfigManager() {
        if (mConfigManager == null) {
            // Looks up the service by the name "configurationService" and casts the result to the
            // internal interface.
            mConfigManager = (IConfigurationManagerIntern) ServiceManager.getSystemServiceInterfaceEx("configurationService");
        }

        return mConfigManager;
    }

    private void notifyConfigurationManager() {
        // This call also fills mConfigManager, which is why the next line can use the field
        // directly.
        if (getConfigManager() != null)
            mConfigManager.notifyCapabilitiesChanged();
    }

    /**
     * save capabilities to file `ViwiCapabilitiesV2_0_0.json`
     */
    private synchronized void saveCapabilitiesToJsonFile() {
        // The whole map is rewritten on every change, not just the changed entry.
        mViwiServiceUtil.saveViwiDataToJsonFile(CAPABILITIES_FILE, mCapJsonConverter,
                mEcuCapabilitiesMap);
    }

    public List<EcuCapabilityObject> getEcuCapabilitiesList() {
        // Snapshot copy in map iteration order; later changes to the map do not show up in it.
        return new ArrayList<>(mEcuCapabilitiesMap.values());
    }

}
