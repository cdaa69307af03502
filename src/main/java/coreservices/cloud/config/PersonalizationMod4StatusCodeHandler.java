package coreservices.cloud.config;

import java.util.Arrays;

public class PersonalizationMod4StatusCodeHandler extends HttpStatusCodeHandler {

    /**
     * 202 and 207 count as success, and 204 does not.
     */
    public PersonalizationMod4StatusCodeHandler() {

        // 404 is treated like other errors (i.e. Backoff)
        mIsSuccess = Arrays.asList(200, 202, 207);
    }
}
