/*
 * Keeps the privacy groups in one process-wide instance and notifies observers when a group
 * changes. The constructor seeds one default group. Its id is a name-based UUID built from a
 * namespace derived from the service id and resource id, together with the lowercased group name.
 * Handlers mutate the stored objects directly and then call notifyChangedPrivacyGroupObject.
 */
package coreservices.viwi;

import java.util.Map;
import java.util.Observable;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import viwi.common.v1_0.ViwiResource;
import viwi.privacysetup.v1_0.PrivacySetup;
import viwi.privacysetup.v1_0.models.PrivacyGroupObject;

public final class ViwiServicePrivacySetupData extends Observable {

    private static ViwiServicePrivacySetupData instance = null;

    /**
     * ConcurrentHashMap rejects null keys, which is why getPrivacyGroupObject guards against a
     * null uuid.
     */
    private final Map<String, PrivacyGroupObject> mPrivacyGroupsMap = new ConcurrentHashMap<>();

    private static final UUID NAMESPACE_PRIVACY_GROUPS = ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID, PrivacySetup.getInstance().getServiceId() + PrivacySetup.Resources.RESOURCE_PRIVACY_GROUPS.getResourceId());

    private static final String PRIVACY_GROUPS_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_PRIVACY_GROUP_1_0);

    public static final String DEFAULT_PRIVACY_GROUP_NAME = "privacyGroups";

    private ViwiServicePrivacySetupData() {
        final PrivacyGroupObject privacyGroup = new PrivacyGroupObject();

        final String uuid = getPrivacyGroupUuid(DEFAULT_PRIVACY_GROUP_NAME);

        privacyGroup.setId(uuid);
        privacyGroup.setName(DEFAULT_PRIVACY_GROUP_NAME);
        privacyGroup.setUri(PRIVACY_GROUPS_URI + uuid);

        mPrivacyGroupsMap.put(uuid, privacyGroup);
    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public synchronized static ViwiServicePrivacySetupData getInstance() {
        if (instance == null) {
            instance = new ViwiServicePrivacySetupData();
        }
        return instance;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, PrivacyGroupObject> getPrivacyGroupsMap() {
        return mPrivacyGroupsMap;
    }

    public PrivacyGroupObject getPrivacyGroupObject(String uuid) {
        return uuid != null ? mPrivacyGroupsMap.get(uuid) : null;
    }

    public void notifyChangedPrivacyGroupObject(Object changedPrivacyGroupUuid) {
        // setChanged is required, because without it java.util.Observable's notifyObservers does
        // nothing.
        setChanged();
        notifyObservers(changedPrivacyGroupUuid);
    }

    public String getPrivacyGroupUuid(String privacyGroupName) {
        if (null != privacyGroupName) {
            // The name is lowercased first, so "PrivacyGroups" and "privacyGroups" yield the same
            // id.
            return ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_PRIVACY_GROUPS, privacyGroupName.toLowerCase()).toString();
        } else {
            return null;
        }
    }
}
