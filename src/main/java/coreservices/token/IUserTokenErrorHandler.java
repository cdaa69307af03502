/*
 * Callback that receives the id of a user whose token became invalid.
 */
package coreservices.token;

import mitetec.os.IInterface;

public interface IUserTokenErrorHandler extends IInterface<IUserTokenErrorHandler> {

    void onTokenInvalid(String userId);
}
