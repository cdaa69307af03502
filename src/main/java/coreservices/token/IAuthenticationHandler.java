package coreservices.token;

import mitetec.os.IInterface;

public interface IAuthenticationHandler extends IInterface<IAuthenticationHandler> {

    String DESCRIPTOR = "coreservices.token.IAuthenticationHandler";

    /**
     * This differs from ITokenHandler.INTERNAL_ERROR (999), so the two handler interfaces do not
     * share this code.
     */
    int INTERNAL_ERROR = 905;

    /**
     * Will be called upon a successful authentication
     * @param portalUserId Portal ID of the user
     * @param mbbUserId    MBB ID of the user
     */
    void handleAuthenticationResp(String portalUserId, String mbbUserId);

    /**
     * This method will be called upon any error.
     * @param userId MBB ID of the user
     * @param errCode Error code
     */
    void handleError(String userId, int errCode);
}
