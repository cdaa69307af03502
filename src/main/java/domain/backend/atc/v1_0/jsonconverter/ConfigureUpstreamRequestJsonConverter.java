package domain.backend.atc.v1_0.jsonconverter;

import domain.backend.atc.v1_0.models.configureupstream.ConfigureUpstreamRequest;

/**
 * JSON converter of the ATC ConfigureUpstreamRequest.
 */
public class ConfigureUpstreamRequestJsonConverter extends AtcModelJsonConverter {
    public ConfigureUpstreamRequestJsonConverter() {
        super(ConfigureUpstreamRequest.class);
    }
}
