/*
 * Widens success to 200, 201, 204 and 207, keeping every other base rule.
 */
package coreservices.cloud.config;

import java.util.Arrays;

public class PersonalizationStatusCodeHandler extends HttpStatusCodeHandler {

    public PersonalizationStatusCodeHandler() {

        mIsSuccess = Arrays.asList(200, 201, 204, 207);
    }
}
