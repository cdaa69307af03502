package domain.backend.atc.v1_0.jsonconverter;

import domain.backend.atc.v1_0.models.commconfig.SetCommunicationParametersErrorRequest;

/**
 * JSON converter of the ATC SetCommunicationParametersErrorRequest.
 */
public class SetCommunicationParametersErrorRequestJsonConverter extends AtcModelJsonConverter {
    public SetCommunicationParametersErrorRequestJsonConverter() {
        super(SetCommunicationParametersErrorRequest.class);
    }
}
