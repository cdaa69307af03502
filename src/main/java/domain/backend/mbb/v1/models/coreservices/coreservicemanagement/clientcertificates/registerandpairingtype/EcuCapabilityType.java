package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.registerandpairingtype;

import domain.backend.mbb.v1.models.ModelObject;

public class EcuCapabilityType extends ModelObject {
    private String mPartNumber;
    private String mSwVersion;

    public void setPartNumber(String partNumber) {
        mPartNumber = partNumber;
    }

    public void setSwVersion(String swVersion) {
        mSwVersion = swVersion;
    }
}
