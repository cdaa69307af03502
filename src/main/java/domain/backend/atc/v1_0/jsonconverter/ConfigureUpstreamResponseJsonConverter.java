package domain.backend.atc.v1_0.jsonconverter;

import domain.backend.atc.v1_0.models.configureupstream.ConfigureUpstreamResponse;

/**
 * JSON converter of the ATC ConfigureUpstreamResponse.
 */
public class ConfigureUpstreamResponseJsonConverter extends AtcModelJsonConverter {
    public ConfigureUpstreamResponseJsonConverter() {
        super(ConfigureUpstreamResponse.class);
    }
}
