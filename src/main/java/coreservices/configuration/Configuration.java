package coreservices.configuration;

/**
 * Holds the configuration data which is available.
 */
public class Configuration
{
   /**
    * Null until setVehicle is called.
    */
   private Vehicle mVehicle = null;

   public void setVehicle(Vehicle vehicle)
   {
      mVehicle = vehicle;
   }

   public Vehicle getVehicle()
   {
      return mVehicle;
   }

}
