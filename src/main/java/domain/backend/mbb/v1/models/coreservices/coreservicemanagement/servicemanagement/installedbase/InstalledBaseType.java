package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

import domain.backend.mbb.v1.models.ModelObject;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.EcuCapability;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.ServiceEntryType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.authenticationmethods.AuthType;
import domain.backend.mbb.v1.models.sharedservices.library.externalcontent.tpeg.Tpeg;

import java.util.ArrayList;
import java.util.List;

public class InstalledBaseType extends ModelObject {
    private String mId;
    private String mChecksum;
    private String mECUGeneration;
    private IDTransferMethodType mCrqm;
    private AuthType mAuthentication;
    private EcuCapability mEcuCapability;
    private FactoryResetType mFactoryReset;
    private FirmwareUpdateType mFirmwareUpdate;
    private NotificationType mNotification;
    private OnlineRevisionType mOnlineRevision;
    private OwnerVerificationType mOwnerVerification;
    private List<PoiSupportType> mPoiSupport = new ArrayList<>();
    private RemoteUpdateType mRemoteUpdate;
    private ResType mRes;
    private List<ServiceEntryType> mServiceEntry = new ArrayList<>();
    private ServiceInformationType mServiceInformation;
    private SmsFallbackType mSmsFallback;
    private SupportsMQTTType mSupportsMQTT;
    private Tpeg mTpeg;
    private VersionNumbersType mVersionNumbers;
    private VkmsType mVkms;
    private VtsInfoType mVtsInfo;
    private WakeupType mWakeup;

    public String getId() {
        return mId;
    }

    public boolean hasId() {
        return null != mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getChecksum() {
        return mChecksum;
    }

    public boolean hasChecksum() {
        return null != mChecksum;
    }

    public void setChecksum(String checksum) {
        mChecksum = checksum;
    }

    public String getECUGeneration() {
        return mECUGeneration;
    }

    public boolean hasECUGeneration() {
        return null != mECUGeneration;
    }

    public void setECUGeneration(String ecuGeneration) {
        mECUGeneration = ecuGeneration;
    }

    public IDTransferMethodType getCrqm() {
        return mCrqm;
    }

    public boolean hasCrqm() {
        return null != mCrqm;
    }

    public void setCrqm(IDTransferMethodType crqm) {
        mCrqm = crqm;
    }

    public AuthType getAuthentication() {
        return mAuthentication;
    }

    public boolean hasAuthentication() {
        return null != mAuthentication;
    }

    public void setAuthentication(AuthType authentication) {
        mAuthentication = authentication;
    }

    public EcuCapability getEcuCapability() {
        return mEcuCapability;
    }

    public boolean hasEcuCapability() {
        return null != mEcuCapability;
    }

    public void setEcuCapability(EcuCapability ecuCapability) {
        mEcuCapability = ecuCapability;
    }

    public FactoryResetType getFactoryReset() {
        return mFactoryReset;
    }

    public boolean hasFactoryReset() {
        return null != mFactoryReset;
    }

    public void setFactoryReset(FactoryResetType factoryReset) {
        mFactoryReset = factoryReset;
    }

    public FirmwareUpdateType getFirmwareUpdate() {
        return mFirmwareUpdate;
    }

    public boolean hasFirmwareUpdate() {
        return null != mFirmwareUpdate;
    }

    public void setFirmwareUpdate(FirmwareUpdateType firmwareUpdate) {
        mFirmwareUpdate = firmwareUpdate;
    }

    public NotificationType getNotification() {
        return mNotification;
    }

    public boolean hasNotification() {
        return null != mNotification;
    }

    public void setNotification(NotificationType notification) {
        mNotification = notification;
    }

    public OnlineRevisionType getOnlineRevision() {
        return mOnlineRevision;
    }

    public boolean hasOnlineRevision() {
        return null != mOnlineRevision;
    }

    public void setOnlineRevision(OnlineRevisionType onlineRevision) {
        mOnlineRevision = onlineRevision;
    }

    public OwnerVerificationType getOwnerVerification() {
        return mOwnerVerification;
    }

    public boolean hasOwnerVerification() {
        return null != mOwnerVerification;
    }

    public void setOwnerVerification(OwnerVerificationType ownerVerification) {
        mOwnerVerification = ownerVerification;
    }

    public List<PoiSupportType> getPoiSupport() {
        return mPoiSupport;
    }

    public boolean hasPoiSupport() {
        return null != mPoiSupport && !mPoiSupport.isEmpty();
    }

    public void setPoiSupport(List<PoiSupportType> poiSupport) {
        mPoiSupport = poiSupport;
    }

    public RemoteUpdateType getRemoteUpdate() {
        return mRemoteUpdate;
    }

    public boolean hasRemoteUpdate() {
        return null != mRemoteUpdate;
    }

    public void setRemoteUpdate(RemoteUpdateType remoteUpdate) {
        mRemoteUpdate = remoteUpdate;
    }

    public ResType getRes() {
        return mRes;
    }

    public boolean hasRes() {
        return null != mRes;
    }

    public void setRes(ResType res) {
        mRes = res;
    }

    public List<ServiceEntryType> getServiceEntry() {
        return mServiceEntry;
    }

    public boolean hasServiceEntry() {
        return null != mServiceEntry && !mServiceEntry.isEmpty();
    }

    public void setServiceEntry(List<ServiceEntryType> serviceEntry) {
        mServiceEntry = serviceEntry;
    }

    public ServiceInformationType getServiceInformation() {
        return mServiceInformation;
    }

    public boolean hasServiceInformation() {
        return null != mServiceInformation;
    }

    public void setServiceInformation(ServiceInformationType serviceInformation) {
        mServiceInformation = serviceInformation;
    }

    public SmsFallbackType getSmsFallback() {
        return mSmsFallback;
    }

    public boolean hasSmsFallback() {
        return null != mSmsFallback;
    }

    public void setSmsFallback(SmsFallbackType smsFallback) {
        mSmsFallback = smsFallback;
    }

    public SupportsMQTTType getSupportsMQTT() {
        return mSupportsMQTT;
    }

    public boolean hasSupportsMQTT() {
        return null != mSupportsMQTT;
    }

    public void setSupportsMQTT(SupportsMQTTType supportsMQTT) {
        mSupportsMQTT = supportsMQTT;
    }

    public Tpeg getTpeg() {
        return mTpeg;
    }

    public boolean hasTpeg() {
        return null != mTpeg;
    }

    public void setTpeg(Tpeg tpeg) {
        mTpeg = tpeg;
    }

    public VersionNumbersType getVersionNumbers() {
        return mVersionNumbers;
    }

    public boolean hasVersionNumbers() {
        return null != mVersionNumbers;
    }

    public void setVersionNumbers(VersionNumbersType versionNumbers) {
        mVersionNumbers = versionNumbers;
    }

    public VkmsType getVkms() {
        return mVkms;
    }

    public boolean hasVkms() {
        return null != mVkms;
    }

    public void setVkms(VkmsType vkms) {
        mVkms = vkms;
    }

    public VtsInfoType getVtsInfo() {
        return mVtsInfo;
    }

    public boolean hasVtsInfo() {
        return null != mVtsInfo;
    }

    public void setVtsInfo(VtsInfoType vtsInfo) {
        mVtsInfo = vtsInfo;
    }

    public WakeupType getWakeup() {
        return mWakeup;
    }

    public boolean hasWakeup() {
        return null != mWakeup;
    }

    public void setWakeup(WakeupType wakeup) {
        mWakeup = wakeup;
    }
}
