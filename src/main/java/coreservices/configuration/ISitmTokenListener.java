package coreservices.configuration;

import mitetec.os.IInterface;

/*! @file
 *  @brief Listener notified when a SITM token is available.
 */
public interface ISitmTokenListener extends IInterface<ISitmTokenListener> {

    /*! @brief Notifies that a SITM token is available.
	 *  @param [in] key The received token.
     */
	public void onSitmTokenAvailable(String key);
}
