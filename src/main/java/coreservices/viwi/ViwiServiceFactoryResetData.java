/*
 * Holds the factory-reset state in a lazily created singleton that other classes observe. Its map
 * holds one privacy reset object, built in the constructor with isFactoryDefault false and its
 * last reset time loaded from shared preferences. startFactoryReset marks a reset as pending and
 * publishes an in-progress message on the broker. A later setIsFactoryDefault call clears the
 * pending flag, stamps and persists the reset time, and notifies observers with a uuid, changedMap
 * and uri map.
 */
package coreservices.viwi;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import mitetec.app.PreferencesImpl;
import mitetec.content.SharedPreferences;
import mitetec.util.Log;

import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

import viwi.common.v1_0.ViwiResource;
import viwi.factoryreset.FactoryReset;
import viwi.factoryreset.FactoryReset.Resources;
import viwi.factoryreset.v1_3_0.models.Category;
import viwi.factoryreset.v1_3_0.models.ResetObject;

public class ViwiServiceFactoryResetData extends Observable
{
    private static final String LOG_TAG = ViwiServiceFactoryResetData.class.getSimpleName();
    
    private static ViwiServiceFactoryResetData sInstance = null;

    /**
     * Keyed by reset object id and returned live by getResetObjectMap, so readers see later edits
     * to the stored object.
     */
    private final Map<String, ResetObject>
    mResetMap = new ConcurrentHashMap<>();

    private static final UUID NAMESPACE_RESET = ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID, 
            FactoryReset.getInstance().getServiceId() + Resources.RESOURCE_RESETS.getResourceId());
    private static final String RESET_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_FACTORY_RESET);
    
    // concrete reset object
    private static final String PRIVACY_RESET_OBJECT_NAME = "privacyResetObject";
    /**
     * Derived from NAMESPACE_RESET, itself built from the root UUID plus the service and resource
     * ids, and the lower-cased object name.
     */
    static final String PRIVACY_RESET_OBJECT_UUID = ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_RESET, PRIVACY_RESET_OBJECT_NAME.toLowerCase()).toString();
    
    private static final String PREFS_FACTORY_RESET = "FactoryReset";
    private static final String PREFS_LAST_RESET_TIME = "lastResetTime";
    
    private MessageBroker mMessenger = new MessageBroker();
    /**
     * Set by startFactoryReset and cleared by the next setIsFactoryDefault call, which then
     * records the reset time.
     */
    private boolean mResetPending = false;
    
    private ViwiServiceFactoryResetData()
    {
        ResetObject resetObject = new ResetObject();
        resetObject.setId(PRIVACY_RESET_OBJECT_UUID);
        resetObject.setName(PRIVACY_RESET_OBJECT_NAME);
        // The id is appended directly to the reset path; notifications send this same string as
        // uri.
        resetObject.setUri(RESET_URI + resetObject.getId());
        resetObject.setCategory(Category.privacy);
        resetObject.setIsFactoryDefault(false);
        
        SharedPreferences preferences = PreferencesImpl.getSharedPreference(PREFS_FACTORY_RESET);
        // Holds an empty string when no reset time has been stored.
        resetObject.setLastReset(preferences.getString(PREFS_LAST_RESET_TIME, ""));
        
        mResetMap.put(resetObject.getId(), resetObject);
    }
    
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ViwiServiceFactoryResetData getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new ViwiServiceFactoryResetData();
        }
        return sInstance;
    }
    
    public void setIsFactoryDefault(boolean isFactoryDefault)
    {        
        Log.i(LOG_TAG, "Received isDefaultPrivacyGroup : " + isFactoryDefault);
        
        boolean isChanged = false;
        
        ResetObject resetObject = mResetMap.get(PRIVACY_RESET_OBJECT_UUID);
       
        // Remember whether the value of isFactoryDefault changes
        if (isFactoryDefault != resetObject.getIsFactoryDefault())
        {
            isChanged = true;
        }
        
        resetObject.setIsFactoryDefault(isFactoryDefault);

        // Notify subscriptions if the value toggled or a factory reset is pending
        if (isChanged || mResetPending)
        {
            // A pending reset notifies even without a change, e.g. true arriving while the value
            // is already true still stamps the reset time.
            if (mResetPending) {
                updateLastResetValue(resetObject);
                mResetPending = false;
            }
            // changedMap is false, so only element subscribers pass the non-periodic check.
            setAndNotifyChanges(resetObject.getId(), false, RESET_URI + resetObject.getId());            
        }
    }
    
    Map<String, ResetObject> getResetObjectMap()
    {
        return mResetMap;
    }

    ResetObject getResetObject(String uuid)
    {
        // ConcurrentHashMap.get throws on a null key, hence the explicit null check.
        return (uuid != null) ? mResetMap.get(uuid) : null;
    }

    private void setAndNotifyChanges(String changedUuid, boolean resourceChanged, String uri)
    {
        Map<String, Object> mMessageMap = new HashMap<>();
        mMessageMap.put("uuid", changedUuid);
        mMessageMap.put("changedMap", resourceChanged);
        mMessageMap.put("uri", uri);
        
        // Without setChanged, Observable.notifyObservers does nothing.
        setChanged();
        notifyObservers(mMessageMap);
    }
    
    void startFactoryReset()
    {
        mResetPending = true;
        Log.i(LOG_TAG, "Notifying observers about factory reset in progress");
        mMessenger.publish(SystemPubSubTopic.CoreServiceManagemenet.FACTORY_RESET_IN_PROGRESS, Boolean.valueOf(true));
    }
    
    private void updateLastResetValue(ResetObject resetObject)
    {
        // Stores the current UTC time in ISO format with the offset written as Z. It is committed
        // so the constructor reads it back on the next start.
        resetObject.setLastReset(DateTimeFormatter.ISO_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        
        SharedPreferences preferences = PreferencesImpl.getSharedPreference(PREFS_FACTORY_RESET);
        preferences.edit()
            .putString(PREFS_LAST_RESET_TIME, resetObject.getLastReset())
            .commit();
    }
}
