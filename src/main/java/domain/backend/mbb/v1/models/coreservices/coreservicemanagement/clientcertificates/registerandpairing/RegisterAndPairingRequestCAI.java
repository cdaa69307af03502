package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.registerandpairing;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.registerandpairingtype.RegisterAndPairingType;

public class RegisterAndPairingRequestCAI extends SynchronousRequest {
    private RegisterAndPairingType mRegisterAndPairing;

    public RegisterAndPairingRequestCAI() {
        super("registerAndPairing_v1_0_0", "POST", "certificate_v1_0_0");
    }

    public void setRegisterAndPairing(RegisterAndPairingType registerAndPairing) {
        mRegisterAndPairing = registerAndPairing;
    }
}
