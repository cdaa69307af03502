/*
 * Declares the one call that passes an amp config string, plus the descriptor string that its
 * proxy hands to InterfaceProxy.
 */
package coreservices.systeminfo;

import mitetec.os.IInterface;

public interface ISystemInfoService extends IInterface<ISystemInfoService> {

    public static final String DESCRIPTOR = "coreservices.systeminfo.ISystemInfoService";

    void setAmpConfig(String value);

}
