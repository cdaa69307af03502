package viwi.capabilitiesmanagement.v2_0_0.models;

import java.util.LinkedHashMap;

/**
 * The wireframe compression types an ECU supports, kept as the JSON object the ECU sent.
 */
public class SupportedWireframeCompressionTypes extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
