package coreservices.configuration;

import coreservices.diagnostics.ConnectionSteps;

import mitetec.content.Context;
import mitetec.os.IBinder;
import mitetec.os.ServiceManager;

/**
 * Access to configuration data.
 * <p>
 * This is the internal part of the configuration manager.
 * <p>
 */
public class ConfigurationManagerIntern extends ConfigurationManager
{

   /**
    * IDs which are used with getConfiguration().
    */
   public static final String VIN = "vin";
   public static final String IMMOBILIZER_VIN = "immobilizerVIN";
   public static final String VKMS_VIN = "vkmsVIN";
   public static final String ECU_SERIAL_NUMBER = "ecuSerialNumber";
   public static final String ECU_PART_NUMBER = "ecuPartNumber";
   public static final String ECU_SOFTWARE_VERSION = "ecuSoftwareVersion";
   public static final String ECU_HARDWARE_VERSION = "ecuHardwareVersion";
   public static final String ECU_SOFTWARE_NAME = "ecuSoftwareName";
   public static final String DEFAULT_URL_ID = "";

   public static final String SHARED_PREF_NAME_PRE_DELIVERY = "PreDeliveryInspection";

   public static final String COMMUNICATION_CONF_SERVICE_ID = "communicationConf_v1";
   public static final String IDP_SERVICE_ID = "idp_v1";
   public static final String MBBOAUTH_SERVICE_ID = "mbboauth_v1";
   public static final String TP_TRUSTSTORE_SERVICE_ID = "tptruststore_v1";

   public ConfigurationManagerIntern(Context context)
   {
      // If no binder is found, mService is left as the superclass set it.
      IBinder binder = ServiceManager.getSystemService("configurationService");
      if (binder != null)
      {
         // The cast assumes the queried interface implements IConfigurationManagerIntern.
         mService = (IConfigurationManagerIntern) binder
               .queryInterface("coreservices.configuration.IConfigurationManager");
      }
   }

   /**
    * Get vehicle related data.
    *
    * @return vehicle data.
    */
   public Vehicle getVehicle()
   {
      // Every accessor below casts mService to the internal interface.
      return ((IConfigurationManagerIntern) mService).getVehicle();
   }

   /**
    * Get vehicle/user specific configuration value
    *
    * @param id
    *           Property-ID of the value which needs to be read.
    *
    * @return Configuration value.
    */
   public String getConfiguration(String id)
   {
      return ((IConfigurationManagerIntern) mService).getConfiguration(id);
   }

   /**
    * Add configuration listener.
    *
    * @param listener
    *           Listener.
    */
   public void addConfigurationListener(ConfigurationListener listener)
   {
      ((IConfigurationManagerIntern) mService).addConfigurationListener(listener.getInterface());
   }

   /**
    * Remove configuration listener
    *
    * @param listener
    *           Listener.
    */
   public void removeConfigurationListener(ConfigurationListener listener)
   {
      ((IConfigurationManagerIntern) mService).removeConfigurationListener(listener.getInterface());
   }

   /**
    * Write the URL of a service to the host name white list.
    *
    * @param url
    *           service-URL
    * @param id
    *           hostName Id.
    */

   public void writeHostNametoWhiteList(String url, String id)
   {
      ((IConfigurationManagerIntern) mService).writeHostNametoWhiteList(url, id);
   }

   /**
    * Send the URL of a service to Caiman.
    *
    * @param url
    *           service-URL
    */

   public void sendHostNameToCaiman(String url)
   {
      ((IConfigurationManagerIntern) mService).sendHostNameToCaiman(url);
   }

   /**
    * Remove a host name from the white list.
    *
    * @param id
    *           hostName Id.
    *
    */
   public void removeHostNameFromWhiteList(String id)
   {
      ((IConfigurationManagerIntern) mService).removeHostNameFromWhiteList(id);
   }

   /**
    * save the current connection step finished.
    */

   public void saveConnectionSteps(ConnectionSteps updatedStep, int status, boolean isSuccess)
   {
      ((IConfigurationManagerIntern) mService).saveConnectionSteps(updatedStep, status, isSuccess);
   }

}
