/*
 * Adds 201 to the success codes; a 404 is never retried and resets the backoff delay as a success
 * does.
 */
package coreservices.cloud.config;

import java.util.Arrays;

public class OruRepairResultReportRequestStatusCodeHandler extends HttpStatusCodeHandler {

    public OruRepairResultReportRequestStatusCodeHandler() {

        mIsSuccess = Arrays.asList(200, 201, 204);
        mNoRetry = Arrays.asList(404);
    }

    @Override
    public boolean doResetBackoffDelay(final int statusCode) {
        return (statusCode == 404) //
                || isSuccess(statusCode);
    }
}
