package viwi.servicemanagement.v1_0.models;

import java.util.Map;

import viwi.common.v1_0.models.ViwiObject;

/**
 * ViWi ServiceObject (JSON model).
 */
public class ServiceObject extends ViwiObject {
    private String mServiceHostSystem;
    private String mBaseUrl;
    private Type[] mType;
    private PrivacyGroups[] mPrivacyGroups;
    private DisableReasons[] mDisableReasons;
    private Requires[] mRequires;
    private Boolean mBlocksDisabling;
    private Boolean mActiveMonitoringService;
    private ApnType mApnType;
    private Map<String, Object> mAccessToken;
    private Object[] mLicenses;
    private Object[] mOperations;

    public String getServiceHostSystem() {
        return mServiceHostSystem;
    }

    public void setServiceHostSystem(String serviceHostSystem) {
        mServiceHostSystem = serviceHostSystem;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public Type[] getType() {
        return mType;
    }

    public void setType(Type[] type) {
        mType = type;
    }

    public PrivacyGroups[] getPrivacyGroups() {
        return mPrivacyGroups;
    }

    public void setPrivacyGroups(PrivacyGroups[] privacyGroups) {
        mPrivacyGroups = privacyGroups;
    }

    public DisableReasons[] getDisableReasons() {
        return mDisableReasons;
    }

    public void setDisableReasons(DisableReasons[] disableReasons) {
        mDisableReasons = disableReasons;
    }

    public Requires[] getRequires() {
        return mRequires;
    }

    public void setRequires(Requires[] requires) {
        mRequires = requires;
    }

    public Boolean getBlocksDisabling() {
        return mBlocksDisabling;
    }

    public void setBlocksDisabling(Boolean blocksDisabling) {
        mBlocksDisabling = blocksDisabling;
    }

    public Boolean getActiveMonitoringService() {
        return mActiveMonitoringService;
    }

    public void setActiveMonitoringService(Boolean activeMonitoringService) {
        mActiveMonitoringService = activeMonitoringService;
    }

    public ApnType getApnType() {
        return mApnType;
    }

    public void setApnType(ApnType apnType) {
        mApnType = apnType;
    }

    public Map<String, Object> getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(Map<String, Object> accessToken) {
        mAccessToken = accessToken;
    }

    public Object[] getLicenses() {
        return mLicenses;
    }

    public void setLicenses(Object[] licenses) {
        mLicenses = licenses;
    }

    public Object[] getOperations() {
        return mOperations;
    }

    public void setOperations(Object[] operations) {
        mOperations = operations;
    }
}
