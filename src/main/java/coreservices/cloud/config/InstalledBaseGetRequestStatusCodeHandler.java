/*
 * Policy for installed-base GET requests: 200 and 304 succeed, 401 deletes authentication, 403 and
 * 908 reset credentials, and 403, 404, 410 and 908 are never retried.
 */
package coreservices.cloud.config;

import java.util.ArrayList;
import java.util.Arrays;

public class InstalledBaseGetRequestStatusCodeHandler extends HttpStatusCodeHandler {

    public InstalledBaseGetRequestStatusCodeHandler() {

        mIsSuccess = Arrays.asList(200, 304);
        mDoRetry = new ArrayList<>();
        mNoRetry = Arrays.asList(403, 404, 410, 908);
        mDoRetryRanges = Arrays.asList(2, 4, 5);
        mDeleteAuthentication = Arrays.asList(401);
        mResetCredentials = Arrays.asList(403, 908);
        mTriggerSL = new ArrayList<>();
    }

    /**
     * For backoff, 404 and 410 behave like success: they reset the delay and do not raise the
     * counter.
     */
    @Override
    public boolean doResetBackoffDelay(final int statusCode) {
        return (statusCode == 404) //
                || (statusCode == 410) //
                || isSuccess(statusCode);
    }

    @Override
    public boolean doIncreaseBackoffCounter(final int statusCode) {
        return !((statusCode == 404) //
                || (statusCode == 410) || isSuccess(statusCode));
    }
}
