/*
 * Resets both the backoff counter and the backoff delay after every response, whatever its code.
 */
package coreservices.cloud.config;

public class RtmStatusCodeHandler extends HttpStatusCodeHandler {

    @Override
    public boolean doResetBackoffCounter(final int statusCode) {
        return true;
    }

    @Override
    public boolean doResetBackoffDelay(final int statusCode) {
        return true;
    }
}
