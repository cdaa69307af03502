package domain.backend.mbb.v1.jsonconverter.coreservices.coreservicemanagement.servicemanagement.installedbase;

import domain.backend.mbb.v1.jsonconverter.MbbModelJsonConverter;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseGetRequest;

/**
 * JSON converter of the InstalledBaseGetRequest (ATC backend).
 */
public class InstalledBaseGetRequestJsonConverter extends MbbModelJsonConverter {
    public InstalledBaseGetRequestJsonConverter() {
        super(InstalledBaseGetRequest.class);
    }
}
