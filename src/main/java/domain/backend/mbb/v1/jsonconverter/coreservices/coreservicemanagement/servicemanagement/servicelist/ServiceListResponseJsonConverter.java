package domain.backend.mbb.v1.jsonconverter.coreservices.coreservicemanagement.servicemanagement.servicelist;

import domain.backend.mbb.v1.jsonconverter.MbbModelJsonConverter;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelist.ServiceListResponse;

/**
 * JSON converter of the ServiceListResponse (ATC backend).
 */
public class ServiceListResponseJsonConverter extends MbbModelJsonConverter {
    public ServiceListResponseJsonConverter() {
        super(ServiceListResponse.class);
    }
}
