package coreservices.viwi;

import coreservices.cloud.config.HttpStatusCodeHandler;

import java.util.ArrayList;
import java.util.Arrays;

public class HttpStatusCodeHandlerViwi extends HttpStatusCodeHandler {
    public HttpStatusCodeHandlerViwi() {
        // Configure the HTTP status code definitions
        mDeleteAuthentication = new ArrayList<Integer>();
        // Only these four codes are listed as success. Other 2xx codes, such as 203 or 206, are
        // not in the list.
        mIsSuccess = Arrays.asList(200, 204, 201, 202); // Including 20x status codes
    }

    /**
     * Is HTTP 40x result interpreted.
     * @param statusCode HTTP status code
     * @return True if client side error
     */
    public static boolean isClientSideError(int statusCode) {
        // Half-open range: 400 counts as a client side error, 500 does not.
        return 400 <= statusCode && statusCode < 500;
    }

    /**
     * Is HTTP 50x result interpreted.
     * @param statusCode HTTP status code
     * @return True if server side error
     */
    public static boolean isServerSideError(int statusCode) {
        // There is no upper bound. Any code of 500 or above, including 600 and higher, counts as a
        // server side error.
        return 500 <= statusCode;
    }
}
