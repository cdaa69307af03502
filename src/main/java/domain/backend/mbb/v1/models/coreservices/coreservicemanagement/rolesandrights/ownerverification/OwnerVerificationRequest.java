package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.rolesandrights.ownerverification;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;

public class OwnerVerificationRequest extends SynchronousRequest {
    private OwnerVerificationType mOwnerVerification;

    public OwnerVerificationRequest() {
        super("ownerVerification_v1_0_0", "POST", "ownerVerification_v1_0_0");
    }

    public void setOwnerVerification(OwnerVerificationType ownerVerification) {
        mOwnerVerification = ownerVerification;
    }
}
