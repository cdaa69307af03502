/*
 * Decides from an HTTP status code whether a request succeeded, whether to retry it, how to move
 * backoff counters and delays, and which recovery to start: deleting a token, resetting
 * provisioning or fetching a new service list. The decisions read eight protected Integer lists,
 * which subclasses replace in their constructors; isSuccess, checkForRetry and
 * checkForStatusCodeAction are final, so only the lists and the three backoff methods can vary.
 * Each recovery step looks up a system service by name through ServiceManager and does nothing
 * when that lookup gives null.
 */
package coreservices.cloud.config;

import coreservices.configuration.IConfigurationManagerIntern;
import coreservices.provisioning.IProvisioningManager;
import coreservices.token.ITokenService;
import coreservices.token.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mitetec.os.ServiceManager;

public class HttpStatusCodeHandler {

    protected List<Integer> mIsSuccess = Arrays.asList(200, 204);
    protected List<Integer> mDoRetry = Arrays.asList(401, 403, 404, 908);
    protected List<Integer> mNoRetry = new ArrayList<>();
    protected List<Integer> mResetBackoff = new ArrayList<>();
    /**
     * Entries are hundreds digits, not full codes: 5 matches 500 to 599.
     */
    protected List<Integer> mDoRetryRanges = Arrays.asList(5);
    protected List<Integer> mDeleteAuthentication = Arrays.asList(401, 403);
    protected List<Integer> mResetCredentials = new ArrayList<>();
    protected List<Integer> mTriggerSL = new ArrayList<>();

    public final boolean isSuccess(final int statusCode) {
        return mIsSuccess.contains(statusCode);
    }

    public final void checkForStatusCodeAction(final int statusCode, final Token token, //
                                               final ITokenService.AuthType authType, final String userMbbId) {
        // Delete-authentication is checked first, so a code also listed in mResetCredentials or
        // mTriggerSL follows only this branch; with a null token but a non-null authType, nothing
        // happens here.
        if (mDeleteAuthentication.contains(statusCode)) {
            if ((null == token) && (null == authType)) {
                triggerRegisterAndPairing();
            } else if (null != token) {
                triggerDeleteToken(token);
            }

        } else if (mResetCredentials.contains(statusCode)) {
            // Unlike the branch above, a null token with a non-null authType still reaches
            // triggerDeleteToken; then a USER auth type deletes the user token and any other auth
            // type resets provisioning.
            if ((null == token) && (null == authType)) {
                triggerRegisterAndPairing();
            } else {
                triggerDeleteToken(token);
                if (authType == ITokenService.AuthType.USER) {
                    triggerDeleteUserToken(userMbbId, statusCode);
                } else {
                    triggerRegisterAndPairing();
                }
            }

        } else if (mTriggerSL.contains(statusCode)) {
            triggerNewServiceList();
        }
    }

    /**
     * Subclasses override these three methods to change backoff handling per request type.
     */
    public boolean doResetBackoffCounter(final int statusCode) {
        return isSuccess(statusCode) || mResetBackoff.contains(statusCode);
    }

    public boolean doResetBackoffDelay(final int statusCode) {
        return isSuccess(statusCode);
    }

    public boolean doIncreaseBackoffCounter(final int statusCode) {
        return !isSuccess(statusCode);
    }

    public final boolean checkForRetry(final int statusCode) {
        // mNoRetry wins over mDoRetry and the ranges: with the base lists, 404 retries, 503
        // retries because 503 / 100 = 5, and 400 does not.
        if (mNoRetry.contains(statusCode)) {
            return false;
        }
        if (mDoRetry.contains(statusCode)) {
            return true;
        }
        // ranges are matched against the status code's hundreds digit
        for (final int range : mDoRetryRanges) {
            if ((statusCode / 100) == range) {
                return true;
            }
        }
        return false;
    }

    protected final void triggerNewServiceList() {
        final IConfigurationManagerIntern cfgManager = (IConfigurationManagerIntern)//
            ServiceManager.getSystemServiceInterface("configurationService");
        if (null != cfgManager) {
            cfgManager.getServiceListFromBackend();
        }
    }

    protected final void triggerRegisterAndPairing() {
        final IProvisioningManager provisioningManager = (IProvisioningManager)//
            ServiceManager.getSystemServiceInterface("provisioningService");
        if (null != provisioningManager) {
            provisioningManager.resetProvisioning();
        }
    }

    protected final void triggerDeleteToken(final Token token) {
        final ITokenService tokenService = (ITokenService)//
            ServiceManager.getSystemServiceInterface("tokenService");
        if (null != tokenService) {
            tokenService.deleteToken(token);
        }
    }

    protected final void triggerDeleteUserToken(final String userMbbId, final int statusCode) {
        final ITokenService tokenService = (ITokenService)//
            ServiceManager.getSystemServiceInterface("tokenService");
        if (null != tokenService) {
            tokenService.deleteUserToken(userMbbId, statusCode);
        }
    }
}
