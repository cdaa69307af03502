package domain.backend.mbb.v1.models.coreservices.coreservicemanagement.communicationconf.communicationconf;

import domain.backend.mbb.v1.models.ModelObject;

public class SetCommunicationParametersErrorType extends ModelObject {
}
