package domain.backend.mbb.v1.jsonconverter.coreservices.coreservicemanagement.servicemanagement.installedbase;

import domain.backend.mbb.v1.jsonconverter.MbbModelJsonConverter;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBasePutRequest;

/**
 * JSON converter of the InstalledBasePutRequest (ATC backend).
 */
public class InstalledBasePutRequestJsonConverter extends MbbModelJsonConverter {
    public InstalledBasePutRequestJsonConverter() {
        super(InstalledBasePutRequest.class);
    }
}
