package coreservices.net.socksclient;

/**
 * Errors of a request sent through the SOCKS proxy.
 */
public enum SocksErrorStates {
    CONNECTION_ERROR
}
