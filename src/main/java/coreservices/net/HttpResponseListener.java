package coreservices.net;

import java.util.Map;

/**
 * Listener class which is to get response in callback.
 */
public interface HttpResponseListener {

    String ERROR_SWITCHING_PORT = "#switchingPort#";

    /**
     * headerFields2 is always null from HttpRequestHandlerImpl. headerparams holds one value per
     * header name.
     */
    void onHttpResponse(int status, byte[] content, Map<String, Object> headerFields2, Map<String, String> headerparams);

    void onHttpFailure(HttpRequestHandler.Failure f);
}
