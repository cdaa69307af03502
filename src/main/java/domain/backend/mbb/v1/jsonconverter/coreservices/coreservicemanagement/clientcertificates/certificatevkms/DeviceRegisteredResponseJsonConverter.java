package domain.backend.mbb.v1.jsonconverter.coreservices.coreservicemanagement.clientcertificates.certificatevkms;

import domain.backend.mbb.v1.jsonconverter.MbbModelJsonConverter;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.certificatevkms.DeviceRegisteredResponse;

/**
 * JSON form of the VKMS register and pairing response of the ATC backend:
 * {"certificateVkms": {"certificate": "<Base64>", "service": [{"serviceId": .., ..}]}}.
 */
public class DeviceRegisteredResponseJsonConverter extends MbbModelJsonConverter {
    public DeviceRegisteredResponseJsonConverter() {
        super(DeviceRegisteredResponse.class);
    }
}
