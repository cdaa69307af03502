package coreservices.configuration;

import coreservices.configuration.type.PrivacyGroupEnum;
import coreservices.diagnostics.ConnectionSteps;
import coreservices.models.BackendTransaction;
import coreservices.models.OnlineServiceListModel;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/*! @file
 *  @brief Interface for accessing configuration data.
 */
public interface IConfigurationManagerIntern extends IConfigurationManager {

    /*! @brief Returns the current vehicle configuration.
     *  @return The Vehicle object that holds the configuration data.
     */
	public Vehicle getVehicle();

    /*! @brief Returns the current configuration of the specified @p key.
     *  @param [in] key The key of the configuration.
     *  @return The current configuration of the passed @p key.
     */
	public String getConfiguration(String key);
	
    /*! @brief  Adds a listener for registering for configuration changes.
     *  @param [in] listener The listener that will be added.
     */
	public void addConfigurationListener(IConfigurationListener listener);

    /*! @brief  Removes an already registered listener for configuration changes.
     *  @param [in] listener The listener that will be removed.
     */
	public void removeConfigurationListener(IConfigurationListener listener);
	
    /*! @brief Sends writing a host name request to CAIman.
     *  @param [in] url URL for host name which should be added to whitelist.
     *  @param [in] id id of diagnosis client.
     *  @return No return value.
     */
	default void writeHostNametoWhiteList(String url, String id){
		
    }
	
    /*! @brief Sends a host name to CAIman.
     *  @param [in] url URL of the host name.
     *  @return No return value.
     */
	default void sendHostNameToCaiman(String url){
		
    }
	
    /*! @brief Sends removing a id regarding host name request to CAIman.
     *  @param [in] id id of diagnosis client.
     *  @return No return value.
     */
	default void removeHostNameFromWhiteList(String id){

	}

    /*! @brief Triggers a request to the backend in order to receive the Registry for this vehicle.
     *  @return void
     */
	default void getServiceListFromBackend() {
		
	}
	
    /*! @brief Triggers a request to the backend in order to send its list of installed services for this ECU in order to update its
     *         Installed Base.
     *  @return void
     */
	default void putInstalledBaseToBackend() {
	}

    /*! @brief Triggers a capabilities changed notification to Caiman.
     *  @return void
     */
	default void notifyCapabilitiesChanged() {
	}

	/**
	 * @brief Extracts the list of services with "Active" status from the Registry and its related information.
	 *
	 * @return Map containing all active services
	 */
	default Map<String, OnlineServiceListModel> getActiveServiceList() {
		// The default is a fresh empty map, never null, so callers can iterate the result without
		// a null check.
		return new HashMap<String, OnlineServiceListModel>();
	}
	
    /*! @brief Triggers saving ConnectionSteps details.
     *  @return void
     */
	default void saveConnectionSteps(ConnectionSteps updatedStep,int status, boolean isSuccess) {
	}
    /*! @brief Saves considering privacy settings.
     * @param [in] privacyGroupSettings values to be saved.
     *  @return boolean true saved false otherwise
     */
	default boolean setEnabledPrivacyGroups(EnumSet<PrivacyGroupEnum> privacyGroupSettings) {
		// The default saves nothing and reports false, so an implementation that does not override
		// this always signals failure.
		return false;
	}
    /*! @brief Triggers saving service state value.
     * @param [in] serviceId the id of service to be saved.
     * @param [in] diagAddr the caller address.
     * @param [in] state the state value of service.
     *  @return boolean true saved false otherwise
     */
	default boolean setServiceState(String serviceId, String diagAddr, boolean state) {
		// The default does not store the state and returns false, the same result a failed save
		// gives.
		return false;
	}
    /*! @brief Gets privacy settings.
     *  @return EnumSet<PrivacyGroupEnum> enabled privacy groups.
     */
	default EnumSet<PrivacyGroupEnum> getEnabledPrivacyGroups() {
		// The default returns null rather than an empty EnumSet, so callers must check for null
		// before using the result.
		return null;
	}

    /*! @brief Confirms explicitly license expiration warning.
	 *	 @param [in] serviceId Id of service.
	 *	 @param [in] licenseId Id of license.
     *  @return No return value.
     */
	default void confirmLicenseExpiryWarning(String serviceId, String licenseId) {
	}
	
    /*! @brief Get PubSub Id from Caiman in case of Subscription and Operation Id provided by Diagnosis Client in case of Non Subscription.
	 *	@param [in] diagnosisAddress Diagnosis Address.
	 *	 @param [in] serviceId Id of service.
	 *	 @param [in] operationId Id of Operation.
     *  @return PubSub Id as String.
     */
	public String getPubSubIdForOperationId(String diagnosisAddress, String serviceId, String operationId);

    /*! @brief Returns the corresponding map.
     *  @return The Map object that holds the BackendTransaction
	 */
	default Map<String, BackendTransaction> getBackendTransactionList() {
		// The default returns null, not an empty map, unlike getActiveServiceList; callers must
		// check before iterating.
		return null;
	}

	/**
	 *@brief Set the value of the InstalledBase hash
	 *
	 *@return void 
	 */
	default void setInstalledBaseHash(String installedBaseHashValue) {

	}
}
