/*
 * Configures the inherited status-code lists for register-and-pairing requests. Only 200 counts as
 * success, retries are decided solely by the ranges 2 to 5 as HttpStatusCodeHandler interprets
 * them, and every other list is empty, so no code triggers the remaining actions.
 */
package coreservices.provisioning;

import coreservices.cloud.config.HttpStatusCodeHandler;

import java.util.ArrayList;
import java.util.Arrays;

public class RegisterAndPairingStatusCodeHandler extends HttpStatusCodeHandler {
    
    public RegisterAndPairingStatusCodeHandler() {
        mIsSuccess = Arrays.asList(200);
        mDoRetry = new ArrayList<Integer>();
        mNoRetry = new ArrayList<Integer>();
        mDoRetryRanges = Arrays.asList(2, 3, 4, 5);
        mDeleteAuthentication = new ArrayList<Integer>();
        mResetCredentials = new ArrayList<Integer>();
        mTriggerSL = new ArrayList<Integer>();
    }
}
