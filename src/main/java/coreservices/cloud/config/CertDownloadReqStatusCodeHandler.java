/*
 * Tunes the base status-code policy: 304 and 403 never retry, other 3xx to 5xx codes retry, 401
 * deletes authentication and 403 resets credentials.
 */
package coreservices.cloud.config;

import java.util.Arrays;

public class CertDownloadReqStatusCodeHandler extends HttpStatusCodeHandler {

    public CertDownloadReqStatusCodeHandler() {

        mNoRetry = Arrays.asList(304, 403);
        mResetCredentials = Arrays.asList(403);
        mDeleteAuthentication = Arrays.asList(401);
        mDoRetryRanges = Arrays.asList(3, 4, 5);
    }
}
