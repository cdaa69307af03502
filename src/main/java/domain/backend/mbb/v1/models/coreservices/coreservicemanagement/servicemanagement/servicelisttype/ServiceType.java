package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype;

import domain.backend.mbb.v1.models.ModelObject;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.enabledisableservicestate.ServiceStatusType;

import java.util.ArrayList;
import java.util.List;

public class ServiceType extends ModelObject {
    private String mServiceId;
    private EnumServiceType mServiceType;
    private String mUrl;
    private ServiceStatusType mServiceStatus;
    private List<License> mLicense = new ArrayList<>();
    private Boolean mLicenseRequired;
    private Boolean mPrimaryUserRequired;
    private Boolean mTermsAndConditionsRequired;
    private Boolean mBlocksDisabling;
    private PrivacyGroupsType mPrivacyGroups;
    private DependentServiceIDType mDependentServiceID;
    private DirtType mDirt;
    private List<HttpOperationType> mHttpOperation = new ArrayList<>();
    private List<MqttOperationType> mMqttOperation = new ArrayList<>();

    public String getServiceId() {
        return mServiceId;
    }

    public boolean hasServiceId() {
        return null != mServiceId;
    }

    public EnumServiceType getServiceType() {
        return mServiceType;
    }

    public boolean hasServiceType() {
        return null != mServiceType;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean hasUrl() {
        return null != mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public ServiceStatusType getServiceStatus() {
        return mServiceStatus;
    }

    public boolean hasServiceStatus() {
        return null != mServiceStatus;
    }

    public List<License> getLicense() {
        return mLicense;
    }

    public boolean hasLicense() {
        return null != mLicense && !mLicense.isEmpty();
    }

    public boolean getLicenseRequired() {
        return null != mLicenseRequired && mLicenseRequired;
    }

    public boolean hasLicenseRequired() {
        return null != mLicenseRequired;
    }

    public boolean getPrimaryUserRequired() {
        return null != mPrimaryUserRequired && mPrimaryUserRequired;
    }

    public boolean hasPrimaryUserRequired() {
        return null != mPrimaryUserRequired;
    }

    public boolean getTermsAndConditionsRequired() {
        return null != mTermsAndConditionsRequired && mTermsAndConditionsRequired;
    }

    public boolean hasTermsAndConditionsRequired() {
        return null != mTermsAndConditionsRequired;
    }

    public boolean getBlocksDisabling() {
        return null != mBlocksDisabling && mBlocksDisabling;
    }

    public boolean hasBlocksDisabling() {
        return null != mBlocksDisabling;
    }

    public PrivacyGroupsType getPrivacyGroups() {
        return mPrivacyGroups;
    }

    public boolean hasPrivacyGroups() {
        return null != mPrivacyGroups;
    }

    public DependentServiceIDType getDependentServiceID() {
        return mDependentServiceID;
    }

    public boolean hasDependentServiceID() {
        return null != mDependentServiceID;
    }

    public DirtType getDirt() {
        return mDirt;
    }

    public boolean hasDirt() {
        return null != mDirt;
    }

    public List<HttpOperationType> getHttpOperation() {
        return mHttpOperation;
    }

    public boolean hasHttpOperation() {
        return null != mHttpOperation && !mHttpOperation.isEmpty();
    }

    public List<MqttOperationType> getMqttOperation() {
        return mMqttOperation;
    }

    public boolean hasMqttOperation() {
        return null != mMqttOperation && !mMqttOperation.isEmpty();
    }
}
