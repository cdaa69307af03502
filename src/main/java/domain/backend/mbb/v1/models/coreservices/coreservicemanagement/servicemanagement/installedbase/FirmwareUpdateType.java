package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

import domain.backend.mbb.v1.models.ModelObject;

public class FirmwareUpdateType extends ModelObject {
    private String mServiceVersion;
    private String mDiffVersion;
    private String mFlashManager;
    private DiagnosticAddressesType mDiagnosticAddresses;

    public String getServiceVersion() {
        return mServiceVersion;
    }

    public boolean hasServiceVersion() {
        return null != mServiceVersion;
    }

    public void setServiceVersion(String serviceVersion) {
        mServiceVersion = serviceVersion;
    }

    public String getDiffVersion() {
        return mDiffVersion;
    }

    public boolean hasDiffVersion() {
        return null != mDiffVersion;
    }

    public void setDiffVersion(String diffVersion) {
        mDiffVersion = diffVersion;
    }

    public String getFlashManager() {
        return mFlashManager;
    }

    public boolean hasFlashManager() {
        return null != mFlashManager;
    }

    public void setFlashManager(String flashManager) {
        mFlashManager = flashManager;
    }

    public DiagnosticAddressesType getDiagnosticAddresses() {
        return mDiagnosticAddresses;
    }

    public boolean hasDiagnosticAddresses() {
        return null != mDiagnosticAddresses;
    }

    public void setDiagnosticAddresses(DiagnosticAddressesType diagnosticAddresses) {
        mDiagnosticAddresses = diagnosticAddresses;
    }
}
