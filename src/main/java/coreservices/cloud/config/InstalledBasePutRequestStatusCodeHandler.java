/*
 * Policy for installed-base PUT requests: only 200 succeeds, 401 deletes authentication, 403, 404,
 * 410 and 908 reset credentials, and 409 triggers a new service list without a retry.
 */
package coreservices.cloud.config;

import java.util.ArrayList;
import java.util.Arrays;

public class InstalledBasePutRequestStatusCodeHandler extends HttpStatusCodeHandler {

    public InstalledBasePutRequestStatusCodeHandler() {

        mIsSuccess = Arrays.asList(200);
        mDoRetry = new ArrayList<>();
        mNoRetry = Arrays.asList(403, 404, 409, 410, 908);
        mDoRetryRanges = Arrays.asList(2, 3, 4, 5);
        mDeleteAuthentication = Arrays.asList(401);
        mResetCredentials = Arrays.asList(403, 404, 410, 908);
        mTriggerSL = Arrays.asList(409);
    }
}
