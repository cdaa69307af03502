/*
 * A 400 is never retried and resets the backoff counter; all other rules follow the base handler.
 */
package coreservices.cloud.config;

import java.util.Arrays;

public class MobileKeyRequestStatusCodeHandler extends HttpStatusCodeHandler {

    public MobileKeyRequestStatusCodeHandler() {
        mNoRetry = Arrays.asList(400);
        mResetBackoff = Arrays.asList(400);
    }
}
