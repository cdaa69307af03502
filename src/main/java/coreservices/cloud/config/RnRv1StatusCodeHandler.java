/*
 * Empties the retry list and the ranges, so checkForRetry is false for every code, and never
 * raises the backoff counter.
 */
package coreservices.cloud.config;

import java.util.ArrayList;

public class RnRv1StatusCodeHandler extends HttpStatusCodeHandler {

    public RnRv1StatusCodeHandler() {
        mDoRetry = new ArrayList<>();
        mDoRetryRanges = new ArrayList<>();
    }

    @Override
    public boolean doIncreaseBackoffCounter(final int statusCode) {
        return false;
    }
}
