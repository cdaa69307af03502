/*
 * Keeps the base rules but drops authentication deletion, so 401 and 403 start no recovery.
 */
package coreservices.cloud.config;

import java.util.ArrayList;

public class TokenExchangeStatusCodeHandler extends HttpStatusCodeHandler {

    public TokenExchangeStatusCodeHandler() {
        mDeleteAuthentication = new ArrayList<>();
    }
}
