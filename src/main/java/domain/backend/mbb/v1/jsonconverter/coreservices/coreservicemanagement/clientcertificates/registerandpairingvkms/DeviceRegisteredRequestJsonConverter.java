package domain.backend.mbb.v1.jsonconverter.coreservices.coreservicemanagement.clientcertificates.registerandpairingvkms;

import domain.backend.mbb.v1.jsonconverter.MbbModelJsonConverter;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.registerandpairingvkms.DeviceRegisteredRequest;

/**
 * JSON form of the VKMS register and pairing request sent to the ATC backend:
 * {"registerAndPairingVkms": {"activationReason": .., "CSRContainer": .., "ecuCapability": {..}}}.
 */
public class DeviceRegisteredRequestJsonConverter extends MbbModelJsonConverter {
    public DeviceRegisteredRequestJsonConverter() {
        super(DeviceRegisteredRequest.class);
    }
}
