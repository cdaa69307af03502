/*
 * Treats 200 and 206 as success for download requests, keeping every other base rule.
 */
package coreservices.cloud.config;

import java.util.Arrays;

public class DownloadRequestStatusCodeHandler extends HttpStatusCodeHandler {

    public DownloadRequestStatusCodeHandler() {

        mIsSuccess = Arrays.asList(200, 206);
    }
}
