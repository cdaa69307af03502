package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase;

import domain.backend.mbb.v1.models.ModelObject;

import java.util.ArrayList;
import java.util.List;

public class DiagnosticAddressesType extends ModelObject {
    private List<String> mDiagnosticAddress = new ArrayList<>();

    public List<String> getDiagnosticAddress() {
        return mDiagnosticAddress;
    }

    public boolean hasDiagnosticAddress() {
        return null != mDiagnosticAddress && !mDiagnosticAddress.isEmpty();
    }

    public void setDiagnosticAddress(List<String> diagnosticAddress) {
        mDiagnosticAddress = diagnosticAddress;
    }
}
