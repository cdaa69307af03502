package domain.backend.atc.v1_0.jsonconverter;

import domain.backend.atc.v1_0.models.modem.ModemInfoRequest;

/**
 * JSON converter of the ATC ModemInfoRequest.
 */
public class ModemInfoRequestJsonConverter extends AtcModelJsonConverter {
    public ModemInfoRequestJsonConverter() {
        super(ModemInfoRequest.class);
    }
}
