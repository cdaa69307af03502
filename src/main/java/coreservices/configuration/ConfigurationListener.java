package coreservices.configuration;

/**
 * Receives announcements of changes of the configuration data.
 */
public abstract class ConfigurationListener
{
   /**
    * getInterface always returns this one wrapper. Adding and removing the same listener therefore
    * pass the same object.
    */
   private final ConfigurationListenerWrapper mWrapper = new ConfigurationListenerWrapper();

   private class ConfigurationListenerWrapper implements IConfigurationListener
   {
      @Override
      public void onConfigurationChanged(String configName, String configValue)
      {
         // Forwards to the subclass implementation.
         ConfigurationListener.this.onConfigurationChanged(configName, configValue);
      }
   }

   /**
    * Implementation shall be overridden by the class using this listener.
    *
    * @param configName
    *           ID of the changed configuration value.
    * @param configValue
    *           New configuration value.
    */
   public abstract void onConfigurationChanged(String configName, String configValue);

   public IConfigurationListener getInterface()
   {
      return mWrapper;
   }
}
