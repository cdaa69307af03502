package domain.backend.atc.v1_0.jsonconverter;

import domain.backend.atc.v1_0.models.commconfig.CommunicationParameters;

/**
 * JSON converter of the ATC CommunicationParameters.
 */
public class CommunicationParametersJsonConverter extends AtcModelJsonConverter {
    public CommunicationParametersJsonConverter() {
        super(CommunicationParameters.class);
    }
}
