/*
 * Serves the privacy setup resource. GET returns one privacy group by id, the list of all groups,
 * or a directory of the service's single resource. POST merges boolean flags from a JSON payload
 * into the stored group, builds the set of enabled privacy groups and saves it through the
 * configuration service. PUT and DELETE always answer 404. doSubscribe records the subscribed
 * element and registers this instance as observer of the shared data singleton. A changing POST
 * then calls update through notifyChangedPrivacyGroupObject, which stores the changed id in
 * mChangedUuid; the non-periodic branch of sendOnDataChangeMessage reads that id and clears it.
 */
package coreservices.viwi;

import coreservices.configuration.IConfigurationManagerIntern;
import coreservices.configuration.type.PrivacyGroupEnum;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import mitetec.os.ServiceManager;
import mitetec.util.Log;

import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.jsonconverter.ViwiObjectJsonConverter;
import viwi.common.v1_0.models.ResponseObject;
import viwi.common.v1_0.models.ServiceObject;
import viwi.common.v1_0.models.StatusState;
import viwi.common.v1_0.models.ViwiObject;
import viwi.privacysetup.v1_0.PrivacySetup;
import viwi.privacysetup.v1_0.jsonconverter.PrivacyGroupObjectJsonConverter;
import viwi.privacysetup.v1_0.models.PrivacyGroupObject;

import static viwi.privacysetup.v1_0.PrivacySetup.Resources.RESOURCE_PRIVACY_GROUPS;

/**
 * Observer of ViwiServicePrivacySetupData, so a change posted through any handler reaches every
 * subscribed instance's event path.
 */
public class ViwiServicePrivacySetup extends ViwiUrlData implements Observer{
    private static final String LOG_TAG = ViwiServicePrivacySetup.class.getSimpleName();

    /**
     * Base URI of the privacy groups resource. The directory reply uses it as the entry's uri and,
     * with its slashes removed, as input for the entry's id.
     */
    private static final String PRIVACY_GROUPS_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_PRIVACY_GROUP_1_0);
    private final ViwiServiceUtil mViwiServiceUtil = new ViwiServiceUtil();
    private final PrivacyGroupObjectJsonConverter mPrivacyGroupObjectJsonConverter = new PrivacyGroupObjectJsonConverter();
    private final ViwiObjectJsonConverter mViwiObjectJsonConverter = new ViwiObjectJsonConverter();
    /**
     * Null until getConfigManager first resolves it, which happens on the first POST that actually
     * changes a flag.
     */
    private IConfigurationManagerIntern mConfigManager;

    /**
     * Id of the last group reported through update, or null when no change is pending. It is
     * written by the notifying thread and read and reset in sendOnDataChangeMessage, hence
     * volatile.
     */
    private volatile String mChangedUuid = null;
    /**
     * Element given at subscribe time. Null or empty means the subscription covers all groups. A
     * later doSubscribe overwrites it, and doUnsubscribe clears it.
     */
    private volatile String mSubscriptionUuid = null;

    public ViwiServicePrivacySetup() {
    }

    /**
     * Paths containing the privacy groups resource id answer with one group or all groups. Any
     * other path answers with the service's resource directory.
     */
    @Override
    protected void doGet(final String pathInfo, final String element,
                               final Map<String, String[]> parameterMap,
                               final ViwiRequestResultHandler requestResultHandler) {

        PrivacyGroupObject privacyGroupObject;

        // This is a substring test, so any path that includes the resource id anywhere takes this
        // branch.
        if(pathInfo.contains(RESOURCE_PRIVACY_GROUPS.getResourceId())) {
            if(null != element && !element.isEmpty()){
                // On an unknown id the lookup returns null and the request ends with 404, not with
                // an empty list.
                privacyGroupObject = ViwiServicePrivacySetupData.getInstance().getPrivacyGroupObject(element);
                if(null != privacyGroupObject) {
                    requestResultHandler.set(privacyGroupObject);
                }
                else{
                    mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found or wrong query-parameters inside URL", requestResultHandler);
                }
            }
            else{
                // The map is a ConcurrentHashMap, so iterating here while a POST mutates flags
                // does not throw. The list order follows map iteration, not insertion.
                final List<PrivacyGroupObject> privacyGroupObjectList = new ArrayList<>();
                for (final Map.Entry<String, PrivacyGroupObject> entry : ViwiServicePrivacySetupData.getInstance().getPrivacyGroupsMap().entrySet()) {
                    privacyGroupObject = entry.getValue();
                    if (null != privacyGroupObject) {
                        privacyGroupObjectList.add(privacyGroupObject);
                    }
                }
                requestResultHandler.set(privacyGroupObjectList);
            }

        } else{
            // Root-level request: lists the resources this service offers, wrapped in a
            // ResponseObject with status OK.
            final ResponseObject responseObject = new ResponseObject();
            final List<HashMap<String, Object>> dataResponseJsonList = new ArrayList<>();
            final Map<String, String> resourceMap = new HashMap<>();
            // Only one entry is put, so the data list always holds exactly one object.
            resourceMap.put(RESOURCE_PRIVACY_GROUPS.getResourceId(), PRIVACY_GROUPS_URI);

            for (final Map.Entry<String, String> entry : resourceMap.entrySet()) {
                final ViwiObject viwiObject = new ViwiObject();
                // The id is generated from the URI with every '/' stripped plus the resource id;
                // for example, "/a/b/" contributes "ab".
                viwiObject.setId(mViwiServiceUtil.generateUuid(entry.getValue().replaceAll("/",""), entry.getKey()));
                viwiObject.setName(entry.getKey());
                viwiObject.setUri(entry.getValue());

                final Map<String, Object> jasonMap = mViwiObjectJsonConverter.toJsonMap(viwiObject);
                // The cast succeeds only if toJsonMap hands back a HashMap; any other Map type
                // throws ClassCastException here.
                dataResponseJsonList.add((HashMap<String, Object>) jasonMap);
            }
            responseObject.setData(dataResponseJsonList);
            responseObject.setStatus(StatusState.OK);
            requestResultHandler.set(responseObject);
        }
    }

    /**
     * Checks run in a fixed order, each ending the request. A non-String payload gives 400, a
     * missing id gives 400, unparsable JSON gives 400, an unknown group gives 404, and a payload
     * with none of the known properties gives 400. Only then is a change notified and saved.
     */
    @Override
    protected void doPost(final String pathInfo,
                                final String element,
                                final Map<String, String[]> parameterMap,
                                final Object jsonPayload,
                                final ViwiRequestResultHandler requestResultHandler) {

        if (jsonPayload instanceof String) {
            final String jsonPayloadString = (String) jsonPayload;
            // The id comes from the element or the query parameters, and an empty id is rejected
            // before the JSON is parsed.
            final String uuid = mViwiServiceUtil.getIdFromPath(element, parameterMap);
            Object payloadObject;
            PrivacyGroupObject privacyGroupObjectfromPayload;

            if (uuid.isEmpty()) {
                mViwiServiceUtil.setResponseErrorMessage(400, "No ID found", requestResultHandler);
                return;
            }

            payloadObject = mPrivacyGroupObjectJsonConverter.fromJsonString(jsonPayloadString);
            // Anything other than a PrivacyGroupObject, including null, counts as malformed JSON.
            if (payloadObject instanceof PrivacyGroupObject) {
                privacyGroupObjectfromPayload = (PrivacyGroupObject) payloadObject;
            } else {
                mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Error in JSON format", requestResultHandler);
                return;
            }

            //Get Object from RAM
            PrivacyGroupObject storedPrivacyGroupObject = ViwiServicePrivacySetupData.getInstance().getPrivacyGroupObject(uuid);
            if (null == storedPrivacyGroupObject) {
                mViwiServiceUtil.setResponseErrorMessage(404, "Element (UUID) not found or wrong query-parameters inside URL", requestResultHandler);
                return;
            }

            // objectChanged records only whether some stored flag differed. enabledPrivacyGroups
            // collects the groups this payload switches on and is topped up with stored ones
            // before saving.
            Boolean objectChanged = false;
            Boolean privacyGroupFoundInPayload = false;
            final EnumSet<PrivacyGroupEnum> enabledPrivacyGroups = EnumSet.noneOf(PrivacyGroupEnum.class);

            // The same pattern repeats for each flag. A null payload property leaves the stored
            // value alone. A present one makes the payload valid, overwrites the stored value when
            // it is unset or differs, and adds its mapped enum when true; here
            // basedOnBalancedInterestData maps to ANONYMOUS_CONSENT_DATA.
            if (null != privacyGroupObjectfromPayload.getBasedOnBalancedInterestData()) {
                privacyGroupFoundInPayload = true;
                boolean basedOnBalancedInterestDataPayload = privacyGroupObjectfromPayload.getBasedOnBalancedInterestData();
                // The null test must come first, because comparing the Boolean with the primitive
                // unboxes it and would throw on null.
                if (storedPrivacyGroupObject.getBasedOnBalancedInterestData() == null ||
                        storedPrivacyGroupObject.getBasedOnBalancedInterestData() != basedOnBalancedInterestDataPayload) {
                    objectChanged = true;
                    storedPrivacyGroupObject.setBasedOnBalancedInterestData(basedOnBalancedInterestDataPayload);
                    Log.d(LOG_TAG, "Set PrivacyGroup basedOnBalancedInterestData (OSAM Type = anonymousData): " + basedOnBalancedInterestDataPayload);
                }

                if (basedOnBalancedInterestDataPayload) {
                    enabledPrivacyGroups.add(PrivacyGroupEnum.ANONYMOUS_CONSENT_DATA);
                    Log.d(LOG_TAG, "Set enabledPrivacyGroups: ANONYMOUS_CONSENT_DATA");
                }
            }

            // basedOnConsentData maps to ANONYMOUS_INTEREST_DATA.
            if (null != privacyGroupObjectfromPayload.getBasedOnConsentData()) {
                privacyGroupFoundInPayload = true;
                boolean basedOnConsentDataPayload = privacyGroupObjectfromPayload.getBasedOnConsentData();
                if (storedPrivacyGroupObject.getBasedOnConsentData() == null ||
                        storedPrivacyGroupObject.getBasedOnConsentData() != basedOnConsentDataPayload) {
                    objectChanged = true;
                    storedPrivacyGroupObject.setBasedOnConsentData(basedOnConsentDataPayload);
                    Log.d(LOG_TAG, "Set PrivacyGroup basedOnConsentData (OSAM Type = anonymousDataNoGPS): " + basedOnConsentDataPayload);
                }

                if (basedOnConsentDataPayload) {
                    enabledPrivacyGroups.add(PrivacyGroupEnum.ANONYMOUS_INTEREST_DATA);
                    Log.d(LOG_TAG, "Set enabledPrivacyGroups: ANONYMOUS_INTEREST_DATA");
                }
            }

            // personalGps maps to TRACKING_DATA.
            if (null != privacyGroupObjectfromPayload.getPersonalGps()) {
                privacyGroupFoundInPayload = true;
                boolean personalGpsPayload = privacyGroupObjectfromPayload.getPersonalGps();
                if (storedPrivacyGroupObject.getPersonalGps() == null ||
                        storedPrivacyGroupObject.getPersonalGps() != personalGpsPayload) {
                    objectChanged = true;
                    storedPrivacyGroupObject.setPersonalGps(personalGpsPayload);
                    Log.d(LOG_TAG, "Set PrivacyGroup personalGps (OSAM Type = personalGps): " + personalGpsPayload);
                }

                if (personalGpsPayload) {
                    enabledPrivacyGroups.add(PrivacyGroupEnum.TRACKING_DATA);
                    Log.d(LOG_TAG, "Set enabledPrivacyGroups: TRACKING_DATA");
                }
            }

            // personalUser maps to PERSONAL_DATA.
            if (null != privacyGroupObjectfromPayload.getPersonalUser()) {
                privacyGroupFoundInPayload = true;
                boolean personalUserPayload = privacyGroupObjectfromPayload.getPersonalUser();
                if (storedPrivacyGroupObject.getPersonalUser() == null ||
                        storedPrivacyGroupObject.getPersonalUser() != personalUserPayload) {
                    objectChanged = true;
                    storedPrivacyGroupObject.setPersonalUser(personalUserPayload);
                    Log.d(LOG_TAG, "Set PrivacyGroup personalUser (OSAM Type = personalUser): " + personalUserPayload);
                }

                if (personalUserPayload) {
                    enabledPrivacyGroups.add(PrivacyGroupEnum.PERSONAL_DATA);
                    Log.d(LOG_TAG, "Set enabledPrivacyGroups: PERSONAL_DATA");
                }
            }

            // personalVehicle maps to ANONYMOUS_DATA.
            if (null != privacyGroupObjectfromPayload.getPersonalVehicle()) {
                privacyGroupFoundInPayload = true;
                boolean personalVehiclePayload = privacyGroupObjectfromPayload.getPersonalVehicle();
                if (storedPrivacyGroupObject.getPersonalVehicle() == null ||
                        storedPrivacyGroupObject.getPersonalVehicle() != personalVehiclePayload) {
                    objectChanged = true;
                    storedPrivacyGroupObject.setPersonalVehicle(personalVehiclePayload);
                    Log.d(LOG_TAG, "Set PrivacyGroup personalVehicle (OSAM Type = personalVehicle): " + personalVehiclePayload);
                }

                if (personalVehiclePayload) {
                    enabledPrivacyGroups.add(PrivacyGroupEnum.ANONYMOUS_DATA);
                    Log.d(LOG_TAG, "Set enabledPrivacyGroups: ANONYMOUS_DATA");
                }
            }

            // pseudonymousGps maps to LOCATION_DATA.
            if (null != privacyGroupObjectfromPayload.getPseudonymousGps()) {
                privacyGroupFoundInPayload = true;
                boolean pseudonymousGpsPayload = privacyGroupObjectfromPayload.getPseudonymousGps();
                if (storedPrivacyGroupObject.getPseudonymousGps() == null ||
                        storedPrivacyGroupObject.getPseudonymousGps() != pseudonymousGpsPayload) {
                    objectChanged = true;
                    storedPrivacyGroupObject.setPseudonymousGps(pseudonymousGpsPayload);
                    Log.d(LOG_TAG, "Set PrivacyGroup pseudonymousGps (OSAM Type = pseudonymousGps): " + pseudonymousGpsPayload);
                }

                if (pseudonymousGpsPayload) {
                    enabledPrivacyGroups.add(PrivacyGroupEnum.LOCATION_DATA);
                    Log.d(LOG_TAG, "Set enabledPrivacyGroups: LOCATION_DATA");
                }
            }

            // permanentFlightMode makes the payload valid and can set objectChanged, but it adds
            // no group to the enabled set.
            if (null != privacyGroupObjectfromPayload.getPermanentFlightMode()) {
                privacyGroupFoundInPayload = true;
                boolean permanentFlightModePayload = privacyGroupObjectfromPayload.getPermanentFlightMode();
                if (storedPrivacyGroupObject.getPermanentFlightMode() == null ||
                        storedPrivacyGroupObject.getPermanentFlightMode() != permanentFlightModePayload) {
                    objectChanged = true;
                    storedPrivacyGroupObject.setPermanentFlightMode(permanentFlightModePayload);
                    Log.d(LOG_TAG, "Set PrivacyGroup permanentFlightMode (No OSAM Type): " + permanentFlightModePayload);
                }
            }

            Log.d(LOG_TAG, "doPost: " + storedPrivacyGroupObject.toString());

            // This is reached only when every property was null, in which case nothing was
            // modified.
            if (!privacyGroupFoundInPayload) {
                mViwiServiceUtil.setResponseErrorMessage(400, "Bad JSON Payload: Missing JSON property names", requestResultHandler);
                return;
            }

            // A payload equal to the stored state skips notifying and saving, yet still answers
            // OK.
            if (objectChanged) {
                // The set is completed from every flag now stored as true, so the saved set
                // reflects the whole group, not just the payload. Example: stored personalUser
                // true, payload {personalGps:true} gives {TRACKING_DATA, PERSONAL_DATA}. A flag
                // the payload set to false is no longer stored true, so it is left out.
                addStoredEnabledPrivacyGroups(storedPrivacyGroupObject, enabledPrivacyGroups);
                // Observers are notified before the save. If saving then fails with 500,
                // subscribers have already received the new values, and the stored object keeps
                // them.
                ViwiServicePrivacySetupData.getInstance().notifyChangedPrivacyGroupObject(storedPrivacyGroupObject.getId());
                if (!getConfigManager().setEnabledPrivacyGroups(enabledPrivacyGroups)) {
                    mViwiServiceUtil.setResponseErrorMessage(500, storedPrivacyGroupObject.getName() + " were set but cannot be saved", requestResultHandler);
                    return;
                }
            }

            mViwiServiceUtil.setResponseOkMessage(requestResultHandler);
        } else {
            mViwiServiceUtil.setResponseErrorMessage(400, "No JSON Payload", requestResultHandler);
        }
    }

    /**
     * Always answers 404 and changes nothing.
     */
    @Override
    protected void doPut(final String pathInfo,
                               final String element,
                               final Map<String, String[]> parameterMap,
                               final Object jsonPayload,
                               final ViwiRequestResultHandler requestResultHandler) {
        //Not supported
        mViwiServiceUtil.setResponseErrorMessage(404, "PUT is not implemented", requestResultHandler);
        Log.d(LOG_TAG, "doPut is not supported.");
    }

    /**
     * Always answers 404, through the event-error variant, and changes nothing.
     */
    @Override
    protected void doDelete(final String pathInfo,
                                  final String element,
                                  final Map<String, String[]> parameterMap,
                                  final ViwiRequestResultHandler requestResultHandler){
        //Not supported
        mViwiServiceUtil.setResponseEventErrorMessage(404, "Delete is not supported", requestResultHandler);
        Log.d(LOG_TAG, "doDelete is not supported.");
    }

    /**
     * Records the element, answers with the current state of one group or all groups, then
     * registers for change notifications.
     */
    @Override
    protected void doSubscribe(final String eventUrl,
                               final String element,
                               final Map<String, String[]> parameterMap,
                               final ViwiRequestResultHandler requestResultHandler) {
        PrivacyGroupObject privacyGroupObject;

        // This is stored before the lookup. On the 404 path it stays set, while the observer is
        // not registered.
        mSubscriptionUuid = element;

        if(null != element && !element.isEmpty()){
           privacyGroupObject = ViwiServicePrivacySetupData.getInstance().getPrivacyGroupObject(element);
           if(null == privacyGroupObject){
               mViwiServiceUtil.setResponseEventErrorMessage(404, "Subscription uri invalid", requestResultHandler);
               return;
           }
           requestResultHandler.set(privacyGroupObject);
        }
        else{
            final List<PrivacyGroupObject> privacyGroupObjectList = new ArrayList<>();
            for (final Map.Entry<String, PrivacyGroupObject> serviceEntry : ViwiServicePrivacySetupData.getInstance().getPrivacyGroupsMap().entrySet()) {
                privacyGroupObject = serviceEntry.getValue();
                if (null != privacyGroupObject) {
                    privacyGroupObjectList.add(privacyGroupObject);
                }
            }
            requestResultHandler.set(privacyGroupObjectList);
        }

        // java.util.Observable ignores adding an observer it already holds, so repeated subscribes
        // register this instance once.
        ViwiServicePrivacySetupData.getInstance().addObserver(this);
    }

    /**
     * Clears the subscribed element and deregisters this instance. eventUrl and element are only
     * logged.
     */
    @Override
    protected void doUnsubscribe(final String eventUrl,
                               final String element,
                               final Map<String, String[]> parameterMap) {
        Log.d(LOG_TAG, "doUnsubscribe " + eventUrl + " " + element);
        mSubscriptionUuid = null;
        ViwiServicePrivacySetupData.getInstance().deleteObserver(this);
    }

    /**
     * Synchronized, so periodic and change-driven pushes from this instance run one after the
     * other. A true periodicFlag sends the current state; a false one sends only for a pending
     * change. A null periodicFlag throws when unboxed.
     */
    @Override
    protected synchronized void sendOnDataChangeMessage(final String eventUrl,
                                                  final Map<String, String[]> parameterMap,
                                                  final Boolean periodicFlag,
                                                  final ViwiDataListener dataListener){
        PrivacyGroupObject privacyGroupObject;

        if(dataListener == null) {
            Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl + "): No dataListener");
            return;
        }

        // The fields filter is only logged here and does not narrow the payload.
        final String fieldsFilterElements = mViwiServiceUtil.getFieldFromEventUrl(eventUrl);
        Log.d(LOG_TAG, "SendOnDataChangeMessage (" + eventUrl + ") fields elemnts: " + fieldsFilterElements);

        if(periodicFlag){
            if(eventUrl.contains((RESOURCE_PRIVACY_GROUPS.getResourceId()))){
                // A single-group subscription pushes that group, or 410 Gone once it is no longer
                // in the map.
                if(null != mSubscriptionUuid && !mSubscriptionUuid.isEmpty()){
                    privacyGroupObject = ViwiServicePrivacySetupData.getInstance().getPrivacyGroupObject(mSubscriptionUuid);
                    if(null != privacyGroupObject){
                        dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, privacyGroupObject);
                    } else{
                        mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
                    }
                }else{
                    // An all-groups subscription pushes the full list.
                    final List<PrivacyGroupObject> privacyGroupObjectList = new ArrayList<>();
                    for (final Map.Entry<String, PrivacyGroupObject> serviceEntry : ViwiServicePrivacySetupData.getInstance().getPrivacyGroupsMap().entrySet()) {
                        privacyGroupObject = serviceEntry.getValue();
                        if(null != privacyGroupObject) {
                            privacyGroupObjectList.add(privacyGroupObject);
                        }
                    }
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, privacyGroupObjectList);
                }
            }
        }else {
            if(eventUrl.contains((RESOURCE_PRIVACY_GROUPS.getResourceId()))){
                if(null != mSubscriptionUuid && !mSubscriptionUuid.isEmpty()){
                    // This is a substring test, not equality. A change to a group whose id is not
                    // part of the subscribed element sends nothing.
                    if(mSubscriptionUuid.contains(mChangedUuid)) {
                        privacyGroupObject = ViwiServicePrivacySetupData.getInstance().getPrivacyGroupObject(mChangedUuid);
                        if (null != privacyGroupObject) {
                            dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, privacyGroupObject);
                        } else {
                            mViwiServiceUtil.setWebsocketEventErrorMessage(410, "Gone", eventUrl, parameterMap, dataListener);
                        }
                    }
                }else{
                    // With no subscribed element, any change sends the full list, whichever group
                    // changed.
                    final List<PrivacyGroupObject> privacyGroupObjectList = new ArrayList<>();
                    for (final Map.Entry<String, PrivacyGroupObject> serviceEntry : ViwiServicePrivacySetupData.getInstance().getPrivacyGroupsMap().entrySet()) {
                        privacyGroupObject = serviceEntry.getValue();
                        if(null != privacyGroupObject) {
                            privacyGroupObjectList.add(privacyGroupObject);
                        }
                    }
                    dataListener.fireOnDataChangeEvent(eventUrl, parameterMap, privacyGroupObjectList);
                }
                // Cleared after every non-periodic push for the privacy groups URL, whether or not
                // anything was sent, so each change is reported once.
                mChangedUuid = null;
            }
        }
    }

    //triggered by calling ViwiServicePrivacySetupData.getInstance().notifyChangedPrivacyGroupObject()
    @Override
    public void update(Observable o, Object changedObjectUuid) {
        // Only String arguments are handled; doPost passes the changed group's id.
        if(changedObjectUuid instanceof String){
            mChangedUuid = (String) changedObjectUuid;
            Log.d(LOG_TAG, "Updated Object in PrivacySetup: uuid = " + mChangedUuid);
            // Several changes before the next push overwrite mChangedUuid, so only the latest id
            // survives.
            startUpdateLimitTimer();
        }
    }

    /**
     * Looks up "configurationService" and caches the result. A null result is looked up again on
     * the next call.
     */
    private IConfigurationManagerIntern getConfigManager() {
        if (mConfigManager == null) {
            mConfigManager = (IConfigurationManagerIntern) ServiceManager.getSystemServiceInterfaceEx("configurationService");
        }
        return mConfigManager;
    }

    /**
     * Adds the group of every flag stored as true. EnumSet ignores duplicates, so groups already
     * added from the payload stay single.
     */
    private static void addStoredEnabledPrivacyGroups(final PrivacyGroupObject stored, final EnumSet<PrivacyGroupEnum> groups) {
        if (Boolean.TRUE.equals(stored.getBasedOnBalancedInterestData())) groups.add(PrivacyGroupEnum.ANONYMOUS_CONSENT_DATA);
        if (Boolean.TRUE.equals(stored.getBasedOnConsentData())) groups.add(PrivacyGroupEnum.ANONYMOUS_INTEREST_DATA);
        if (Boolean.TRUE.equals(stored.getPersonalGps())) groups.add(PrivacyGroupEnum.TRACKING_DATA);
        if (Boolean.TRUE.equals(stored.getPersonalUser())) groups.add(PrivacyGroupEnum.PERSONAL_DATA);
        if (Boolean.TRUE.equals(stored.getPersonalVehicle())) groups.add(PrivacyGroupEnum.ANONYMOUS_DATA);
        if (Boolean.TRUE.equals(stored.getPseudonymousGps())) groups.add(PrivacyGroupEnum.LOCATION_DATA);
    }

    @Override
    public ServiceObject getServiceObject() {
        return sServiceObject;
    }

    @Override
    public List<String> getResourceList(){
        List<String> resourceMap = new ArrayList<String>(){{
            add(RESOURCE_PRIVACY_GROUPS.getResourceId());
        }};
        return resourceMap;
    }

    /**
     * Built once when the class is loaded.
     */
    private static ServiceObject sServiceObject = constructServiceObject();

    private static ServiceObject constructServiceObject() {
        // Common fields come from constructCommonServiceObject; this method adds only the versions
        // array, holding the single service version.
        final ServiceObject serviceObject = constructCommonServiceObject(PrivacySetup.getInstance().getServiceId());
        serviceObject.setVersions(new String[]{PrivacySetup.getInstance().getServiceVersion()});
        return serviceObject;
    }

}
