package coreservices.authentication;

/**
 * Callback handler for use authentication activity.
 */
public abstract class UserAuthenticationResultListener{

    /**
     * Handle when Authentication successful
     * 
     * @param portalUserId the portal user ID.
     * @param MBBuserID MBB user ID.
     */
    public abstract void onSuccess(String portalUserId, String MBBuserID);

    /**
     * Handle called when Authentication fails with errorCode.
     * 
     * @param nonce the user ID reported with the error.
     * @param errCode error code.
     * @param msg error message, may be null.
     */
    public abstract void onError(String nonce, int errCode, String msg);
}
