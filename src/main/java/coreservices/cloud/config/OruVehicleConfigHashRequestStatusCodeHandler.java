/*
 * 200, 201 and 204 succeed; 404 and 409 are never retried and reset the backoff delay as a success
 * does, though they still raise the backoff counter.
 */
package coreservices.cloud.config;

import java.util.Arrays;

public class OruVehicleConfigHashRequestStatusCodeHandler extends HttpStatusCodeHandler {

    public OruVehicleConfigHashRequestStatusCodeHandler() {

        mIsSuccess = Arrays.asList(200, 201, 204);
        mNoRetry = Arrays.asList(404, 409);
    }

    @Override
    public boolean doResetBackoffDelay(final int statusCode) {
        return (statusCode == 404) //
                || (statusCode == 409) //
                || isSuccess(statusCode);
    }
}
