package coreservices.net.socksclient;

import coreservices.net.httpparser.HttpResponse;

/**
 * Sends HTTP requests through a SOCKS5 proxy.
 */
public interface ISocksClient {
    /**
     * Sends the raw request to the server over a (kept alive) proxy connection and reads the response.
     *
     * @return the response, or null if the connection failed
     */
    HttpResponse handleRequest(SocksConnectionInfo connectionInfo, byte[] request, ISocksResponseListener listener,
            String logTag);

    void closeAllConnections();
}
