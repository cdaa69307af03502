package domain.backend.atc.v1_0.jsonconverter;

import domain.backend.atc.v1_0.models.process.ProcessRequest;

/**
 * JSON converter of the ATC ProcessRequest.
 */
public class ProcessRequestJsonConverter extends AtcModelJsonConverter {
    public ProcessRequestJsonConverter() {
        super(ProcessRequest.class);
    }
}
