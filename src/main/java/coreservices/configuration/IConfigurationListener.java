package coreservices.configuration;

import mitetec.os.IInterface;

/*! @file
 *  @brief Interface for notifying about configuration changes.
 */
public interface IConfigurationListener extends IInterface<IConfigurationListener> {

    /*! @brief Notifies about a changed key.
     *  @param [in] key The key of the modified configuration.
     *  @param [in] value The value of the modified configuration.
     */
void onConfigurationChanged(String key, String value);
}
