package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.registerandpairingvkms;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.registerandpairingvkmstype.RegisterAndPairingVkmsType;

public class DeviceRegisteredRequest extends SynchronousRequest {
    private RegisterAndPairingVkmsType mRegisterAndPairingVkms;

    public DeviceRegisteredRequest() {
        super("registerAndPairingVkms_v1_0_0", "POST", "certificateVkms_v1_0_0");
    }

    public RegisterAndPairingVkmsType getRegisterAndPairingVkms() {
        return mRegisterAndPairingVkms;
    }

    public void setRegisterAndPairingVkms(RegisterAndPairingVkmsType registerAndPairingVkms) {
        mRegisterAndPairingVkms = registerAndPairingVkms;
    }
}
