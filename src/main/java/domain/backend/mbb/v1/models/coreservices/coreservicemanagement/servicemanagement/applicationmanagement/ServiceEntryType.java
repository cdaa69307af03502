package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class ServiceEntryType extends ModelObject {
    private String mId;
    private String mServiceVersion;
    private CodedServiceState mCodedServiceState;
    private List<BackendInfoType> mBackendInfo = new ArrayList<>();
    private List<JobEntryType> mJobEntry = new ArrayList<>();
    private List<OperationEntryType> mOperationEntry = new ArrayList<>();

    public String getId() {
        return mId;
    }

    public boolean hasId() {
        return null != mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getServiceVersion() {
        return mServiceVersion;
    }

    public boolean hasServiceVersion() {
        return null != mServiceVersion;
    }

    public void setServiceVersion(String serviceVersion) {
        mServiceVersion = serviceVersion;
    }

    public CodedServiceState getCodedServiceState() {
        return mCodedServiceState;
    }

    public boolean hasCodedServiceState() {
        return null != mCodedServiceState;
    }

    public void setCodedServiceState(CodedServiceState codedServiceState) {
        mCodedServiceState = codedServiceState;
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

    public List<JobEntryType> getJobEntry() {
        return mJobEntry;
    }

    public boolean hasJobEntry() {
        return null != mJobEntry && !mJobEntry.isEmpty();
    }

    public void setJobEntry(List<JobEntryType> jobEntry) {
        mJobEntry = jobEntry;
    }

    public List<OperationEntryType> getOperationEntry() {
        return mOperationEntry;
    }

    public boolean hasOperationEntry() {
        return null != mOperationEntry && !mOperationEntry.isEmpty();
    }

    public void setOperationEntry(List<OperationEntryType> operationEntry) {
        mOperationEntry = operationEntry;
    }
}
