package domain.backend.atc.v1_0.jsonconverter;

import domain.backend.atc.v1_0.models.process.ProcessResponse;

/**
 * JSON converter of the ATC ProcessResponse.
 */
public class ProcessResponseJsonConverter extends AtcModelJsonConverter {
    public ProcessResponseJsonConverter() {
        super(ProcessResponse.class);
    }
}
