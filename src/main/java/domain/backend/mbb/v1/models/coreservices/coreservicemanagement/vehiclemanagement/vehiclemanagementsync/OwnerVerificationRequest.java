package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.vehiclemanagement.vehiclemanagementsync;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.vehiclemanagement.pairing.PairingType;

public class OwnerVerificationRequest extends SynchronousRequest {
    private PairingType mPairing;

    public OwnerVerificationRequest() {
        super("vehicleManagementSync_v1_0_0", "POST", "vehicleManagementSync_v1_0_0");
    }

    public void setPairing(PairingType pairing) {
        mPairing = pairing;
    }
}
