/*
 * Wraps an IConfigurationListener: each onConfigurationChanged call is packed into a ProxyMsg that
 * invokes the wrapped implementation, and the message is handed to callInterfaceImpl.
 */
package coreservices.configuration;

import mitetec.os.InterfaceProxy;

/**
 * Proxy forwarding configuration change indications to the listener implementation.
 */
public class ConfigurationListenerProxy extends InterfaceProxy<IConfigurationListener> implements IConfigurationListener
{
   public ConfigurationListenerProxy(IConfigurationListener impl)
   {
      super(impl, null);
   }

   @Override
   public void onConfigurationChanged(String configName, String configValue)
   {
      ProxyMsg msg = new ProxyMsg(this)
      {
         public Void callImplementation()
         {
            ((IConfigurationListener) ConfigurationListenerProxy.this.mImplementation).onConfigurationChanged(configName, configValue);
            // The listener method has no result, so the message returns null.
            return null;
         }
      };

      callInterfaceImpl(msg);
   }
}
