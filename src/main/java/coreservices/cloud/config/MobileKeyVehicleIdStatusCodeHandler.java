/*
 * A 404 is never retried, which overrides the base retry list, and it resets the backoff counter.
 */
package coreservices.cloud.config;

import java.util.Arrays;

public class MobileKeyVehicleIdStatusCodeHandler extends HttpStatusCodeHandler {

    public MobileKeyVehicleIdStatusCodeHandler() {
        mNoRetry = Arrays.asList(404);
        mResetBackoff = Arrays.asList(404);
    }
}
