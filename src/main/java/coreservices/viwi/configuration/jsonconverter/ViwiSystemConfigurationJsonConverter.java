package coreservices.viwi.configuration.jsonconverter;

import coreservices.util.ViwiJsonConverter;
import coreservices.viwi.configuration.ViwiSystemConfiguration;

/**
 * Reads ViwiSystemConfiguration.json.
 */
public class ViwiSystemConfigurationJsonConverter extends ViwiJsonConverter<ViwiSystemConfiguration> {

    public ViwiSystemConfigurationJsonConverter() {
        super(ViwiSystemConfiguration.class);
    }
}
