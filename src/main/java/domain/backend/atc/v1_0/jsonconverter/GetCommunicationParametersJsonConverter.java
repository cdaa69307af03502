package domain.backend.atc.v1_0.jsonconverter;

import domain.backend.atc.v1_0.models.commconfig.GetCommunicationParameters;

/**
 * JSON converter of the ATC GetCommunicationParameters.
 */
public class GetCommunicationParametersJsonConverter extends AtcModelJsonConverter {
    public GetCommunicationParametersJsonConverter() {
        super(GetCommunicationParameters.class);
    }
}
