package coreservices.diagnostics;

/**
 * Identification data of the ECU that can be requested from the diagnostic service (none is supported).
 */
public enum Identifier {
}
