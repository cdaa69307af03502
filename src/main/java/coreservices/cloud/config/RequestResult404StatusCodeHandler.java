/*
 * A 404 is never retried, which overrides the base retry list, and it resets the backoff delay as
 * a success does.
 */
package coreservices.cloud.config;

import java.util.Arrays;

public class RequestResult404StatusCodeHandler extends HttpStatusCodeHandler {

    public RequestResult404StatusCodeHandler() {
        mNoRetry = Arrays.asList(404);
    }

    @Override
    public boolean doResetBackoffDelay(final int statusCode) {
        return (statusCode == 404) //
                || isSuccess(statusCode);
    }
}
