package coreservices.token;

import mitetec.os.IInterface;

public interface ITokenHandler extends IInterface<ITokenHandler> {

    String DESCRIPTOR = "coreservices.token.ITokenHandler";

    /**
     * This differs from IAuthenticationHandler.INTERNAL_ERROR (905), so the two codes are not
     * interchangeable.
     */
    int INTERNAL_ERROR = 999;

    /**
     * This method will be called with the requested token.
     * @param token   The access token
     * */
     void handleToken(Token token);

    /**
     * This method will be called upon any error
     * @param scope Scope of the error
     * @param diagAddress DiagAddress of the error
     * @param errorCode Error code
     */
    void handleError(String scope, String diagAddress, int errorCode);
}
