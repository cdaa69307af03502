package domain.backend.atc.v1_0.jsonconverter;

import domain.backend.atc.v1_0.models.serviceinit.ServiceInitRequest;

/**
 * JSON converter of the ATC ServiceInitRequest.
 */
public class ServiceInitRequestJsonConverter extends AtcModelJsonConverter {
    public ServiceInitRequestJsonConverter() {
        super(ServiceInitRequest.class);
    }
}
