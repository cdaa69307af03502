package domain.backend.atc.v1_0.jsonconverter;

import domain.backend.atc.v1_0.models.serviceinit.ServiceInitResponse;

/**
 * JSON converter of the ATC ServiceInitResponse.
 */
public class ServiceInitResponseJsonConverter extends AtcModelJsonConverter {
    public ServiceInitResponseJsonConverter() {
        super(ServiceInitResponse.class);
    }
}
