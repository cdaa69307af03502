/*
 * A 403 is never retried and instead triggers a new service list, while 401 deletes
 * authentication.
 */
package coreservices.cloud.config;

import java.util.Arrays;

public class FunctionOnDemandStatusCodeHandler extends HttpStatusCodeHandler {

    public FunctionOnDemandStatusCodeHandler() {

        mNoRetry = Arrays.asList(403);
        mTriggerSL = Arrays.asList(403);
        mDeleteAuthentication = Arrays.asList(401);
    }

    /**
     * A 403 also resets the backoff delay, as a success does.
     */
    @Override
    public boolean doResetBackoffDelay(final int statusCode) {
        return (statusCode == 403) //
                || isSuccess(statusCode);
    }
}
