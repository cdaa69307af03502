/*
 * Only 200 succeeds, and no status code starts a recovery because all three action lists are
 * empty.
 */
package coreservices.cloud.config;

import java.util.ArrayList;
import java.util.Arrays;

public class TokenRequestStatusCodeHandler extends HttpStatusCodeHandler {

    public TokenRequestStatusCodeHandler() {
        mIsSuccess = Arrays.asList(200);
        mDoRetry = new ArrayList<>(908);
        // 400, 401 and 403 are never retried; other 2xx to 5xx codes retry by hundreds digit, for
        // example 500 / 100 = 5.
        mNoRetry = Arrays.asList(400, 401, 403);
        mDoRetryRanges = Arrays.asList(2, 3, 4, 5);
        mDeleteAuthentication = new ArrayList<>();
        mResetCredentials = new ArrayList<>();
        mTriggerSL = new ArrayList<>();
    }

    /**
     * Codes in mNoRetry also reset the backoff counter, so a 401 resets it just as a 200 does.
     */
    @Override
    public boolean doResetBackoffCounter(final int statusCode) {
        return isSuccess(statusCode) //
                || mNoRetry.contains(statusCode);
    }
}
