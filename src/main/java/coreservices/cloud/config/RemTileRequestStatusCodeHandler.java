/*
 * Counts 200, 204 and 304 as success, and resets the backoff counter after every response,
 * whatever its code.
 */
package coreservices.cloud.config;

import java.util.Arrays;

public class RemTileRequestStatusCodeHandler extends HttpStatusCodeHandler {

    public RemTileRequestStatusCodeHandler() {
        mIsSuccess = Arrays.asList(200, 204, 304);
    }

    @Override
    public boolean doResetBackoffCounter(final int statusCode) {
        return true;
    }
}
