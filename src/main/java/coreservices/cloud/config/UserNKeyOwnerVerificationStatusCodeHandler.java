/*
 * Sets the inherited no-retry list to hold only status code 404.
 */
package coreservices.cloud.config;

import java.util.Arrays;

public class UserNKeyOwnerVerificationStatusCodeHandler extends HttpStatusCodeHandler {
    public UserNKeyOwnerVerificationStatusCodeHandler()
    {
        mNoRetry = Arrays.asList(404);
    }
}
