/*
 * Turns off retries and authentication deletion: checkForRetry is false for every code, and a 401
 * or 403 starts no recovery because mResetCredentials and mTriggerSL stay empty.
 */
package coreservices.cloud.config;

import java.util.ArrayList;

public class SpinValidationRequestStatusCodeHandler extends HttpStatusCodeHandler {

    public SpinValidationRequestStatusCodeHandler() {
        mDoRetry = new ArrayList<>();
        mDeleteAuthentication = new ArrayList<>();
        mDoRetryRanges = new ArrayList<>();
    }

    /**
     * For backoff, 403 counts as success: it resets the counter and the delay and does not raise
     * the counter.
     */
    @Override
    public boolean doResetBackoffCounter(final int statusCode) {
        return isSuccess(statusCode) //
                || (statusCode == 403);
    }

    @Override
    public boolean doResetBackoffDelay(final int statusCode) {
        return isSuccess(statusCode) //
                || (statusCode == 403);
    }

    @Override
    public boolean doIncreaseBackoffCounter(final int statusCode) {
        return !(isSuccess(statusCode) //
                || (statusCode == 403));
    }
}
