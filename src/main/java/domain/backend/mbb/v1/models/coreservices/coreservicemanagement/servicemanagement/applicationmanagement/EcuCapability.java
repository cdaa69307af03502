package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.applicationmanagement;

import domain.backend.mbb.v1.models.ModelObject;

public class EcuCapability extends ModelObject {
    private String mDiagnosticAddress;
    private String mPartNumber;
    private String mHwVersion;
    private String mSwVersion;

    public String getDiagnosticAddress() {
        return mDiagnosticAddress;
    }

    public boolean hasDiagnosticAddress() {
        return null != mDiagnosticAddress;
    }

    public void setDiagnosticAddress(String diagnosticAddress) {
        mDiagnosticAddress = diagnosticAddress;
    }

    public String getPartNumber() {
        return mPartNumber;
    }

    public boolean hasPartNumber() {
        return null != mPartNumber;
    }

    public void setPartNumber(String partNumber) {
        mPartNumber = partNumber;
    }

    public String getHwVersion() {
        return mHwVersion;
    }

    public boolean hasHwVersion() {
        return null != mHwVersion;
    }

    public void setHwVersion(String hwVersion) {
        mHwVersion = hwVersion;
    }

    public String getSwVersion() {
        return mSwVersion;
    }

    public boolean hasSwVersion() {
        return null != mSwVersion;
    }

    public void setSwVersion(String swVersion) {
        mSwVersion = swVersion;
    }
}
