package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

import domain.backend.mbb.v1.models.ModelObject;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement.BackendInfoType;

import java.util.ArrayList;
import java.util.List;

public class ServiceInformationType extends ModelObject {
    private String mName;
    private String mVersion;
    private List<BackendInfoType> mBackendInfo = new ArrayList<>();

    public String getName() {
        return mName;
    }

    public boolean hasName() {
        return null != mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getVersion() {
        return mVersion;
    }

    public boolean hasVersion() {
        return null != mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public List<BackendInfoType> getBackendInfo() {
        return mBackendInfo;
    }

    public boolean hasBackendInfo() {
        return null != mBackendInfo && !mBackendInfo.isEmpty();
    }

    public void setBackendInfo(List<BackendInfoType> backendInfo) {
        mBackendInfo = backendInfo;
    }
}
