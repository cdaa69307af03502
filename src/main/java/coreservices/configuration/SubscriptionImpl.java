/*
 * Holds the subscription data of one online service: id, version, URL, licence and roaming flags,
 * three enable flags and a licence list. isEnabled requires the backend, user and vehicle flags
 * all to be true. Licence validity becomes true once any added licence has state 2, and it is
 * ignored when no licence is required. Privacy-group queries are not stored but read from the
 * configuration manager on every call. clone goes through the copy constructor, which shares the
 * licence list with the source.
 */
package coreservices.configuration;

import coreservices.configuration.type.PrivacyGroupEnum;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class SubscriptionImpl implements Subscription {
	private OnlineServiceId onlineServiceId;
	private String onlineServiceVersion = "";
	private String url;
	private boolean licenseRequired;
	private boolean roamingActive;
	/**
	 * With these defaults a new subscription reports isEnabled false until
	 * setEnabledByBackend(true), because the user and vehicle flags already start true.
	 */
	private boolean enabledByBackend = false;
	private boolean enabledByUser = true;
	private boolean enabledByVehicle = true;
	/**
	 * Only addLicense can turn this true, and no method here sets it back to false.
	 */
	private boolean licenseValid = false;
	private List<License> licenses = new ArrayList<>();
    private final IConfigurationManagerIntern configurationManager;

	/**
	 * Creates a new <code>Subscription</code> object.
	 *
	 * @param configurationManager instance of logical configuration manager used to look up the enabled privacy groups
	 *
	 * @throws IllegalArgumentException
	 *             will be thrown in case the given configurationManager is null
	 */
	public SubscriptionImpl(final OnlineServiceId onlineServiceId, final IConfigurationManagerIntern configurationManager)
			throws IllegalArgumentException {

		if (configurationManager == null) {
			throw new IllegalArgumentException("ConfigurationManager instance must not be null.");
		}
		// onlineServiceId is not checked and may be null.
		this.onlineServiceId = onlineServiceId;
		this.configurationManager = configurationManager;
	}

	/**
	 * Copies every field of subscription but takes the new manager; the licences list is shared
	 * rather than duplicated, and a null subscription throws NullPointerException after the
	 * manager check.
	 */
	public SubscriptionImpl(SubscriptionImpl subscription, final IConfigurationManagerIntern configurationManager) throws IllegalArgumentException {

		if (configurationManager == null) {
			throw new IllegalArgumentException("ConfigurationManager instance must not be null.");
		}

		onlineServiceId = subscription.onlineServiceId;
		onlineServiceVersion = subscription.onlineServiceVersion;
		url = subscription.url;
		licenseRequired = subscription.licenseRequired;
		roamingActive = subscription.roamingActive;
		enabledByBackend = subscription.enabledByBackend;
		enabledByUser = subscription.enabledByUser;
		enabledByVehicle = subscription.enabledByVehicle;
		licenseValid = subscription.licenseValid;
		licenses = subscription.licenses;
		this.configurationManager = configurationManager;
	}

	public OnlineServiceId getOnlineServiceId() {
		return (onlineServiceId);
	}

	public String getOnlineServiceVersion() {
		return onlineServiceVersion;
	}

	public boolean isLicenseRequired() {
		return (licenseRequired);
	}

	public String getUrl() {
		return (url);
	}

	@Override
	public boolean isEnabled() {
		// All three flags must be true; for example, backend true, user false and vehicle true
		// gives false.
		return isEnabledByBackend() && isEnabledByUser() && isEnabledByVehicle();
	}

	public boolean isRoamingActive() {
		return (roamingActive);
	}

	/**
	 * Returns the internal list itself, so changes made by callers change this subscription.
	 */
	public List getLicenses() {
		return (licenses);
	}

	/**
	 * @return whether a service's licence is valid or not; if this service does not require
	 *         a licence, this will always return true
	 */
	public boolean isLicenseValid() {
		// When licenseRequired is false the result is true, even with no licences at all.
		if(!isLicenseRequired()){
			return true;
		}

		return (licenseValid);
	}

	public void setOnlineServiceId(OnlineServiceId onlineServiceId) {
		this.onlineServiceId = onlineServiceId;
	}

	public void setOnlineServiceVersion(String onlineServiceVersion) {
		this.onlineServiceVersion = onlineServiceVersion;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setLicenseRequired(boolean licenseRequired) {
		this.licenseRequired = licenseRequired;
	}

	public void setRoamingActive(boolean roamingActive) {
		this.roamingActive = roamingActive;
	}

	public void addLicense(License license) {
		// One licence with state 2 is enough to make licenseValid true, and later licences do not
		// reset it; a null license throws NullPointerException before anything is added.
		licenseValid |= (license.getState() == 2);
		licenses.add(license);
	}

	public boolean isEnabledByBackend() {
		return this.enabledByBackend;
	}

	public void setEnabledByBackend(boolean enabledByBackend) {
		this.enabledByBackend = enabledByBackend;
	}

	public boolean isEnabledByUser() {
		return this.enabledByUser;
	}

	public void setEnabledByUser(boolean enabledByUser) {
		this.enabledByUser = enabledByUser;
	}

	public boolean isEnabledByVehicle() {
		return this.enabledByVehicle;
	}

	public void setEnabledByVehicle(boolean enabledByVehicle) {
		this.enabledByVehicle = enabledByVehicle;
	}

	public boolean hasPrivacyGroupEnabled(PrivacyGroup privacyGroup) {
		// Returns false when the group has no enum mapping or when the manager returns null
		// settings.
		PrivacyGroupEnum privacyGroupEnum = PrivacyGroupEnum.getValueOf(privacyGroup);
		EnumSet<PrivacyGroupEnum> privacySettings = configurationManager.getEnabledPrivacyGroups();
		if (privacyGroupEnum != null && privacySettings != null) {
			return privacySettings.contains(privacyGroupEnum);
		}
		return false;
	}

	public List<PrivacyGroup> getEnabledPrivacyGroups() {
		List<PrivacyGroup> groups = new ArrayList<>();
		EnumSet<PrivacyGroupEnum> privacySettings = configurationManager.getEnabledPrivacyGroups();
		if (privacySettings != null) {
			// Walks the enum constants in declaration order and keeps those enabled, so null
			// settings give an empty list.
			for (PrivacyGroupEnum privacyGroupEnum : EnumSet.allOf(PrivacyGroupEnum.class)) {
				if (privacySettings.contains(privacyGroupEnum))
					groups.add(privacyGroupEnum.getPrivacyValue());
			}
		}
		return groups;
	}

	@Override
	public Object clone() throws IllegalArgumentException {
		// The clone shares the configuration manager and, through the copy constructor, the
		// licence list.
		return new SubscriptionImpl(this, configurationManager);
	}

	@Override
	public String toString() {
		// The licences entry prints only whether any licence is present, not the licences
		// themselves.
		return "Subscription{" +
				"" + onlineServiceId +
				", enabledByBackend=" + enabledByBackend +
				", licenseRequired=" + licenseRequired +
				", enabledByUser=" + enabledByUser +
				", enabledByVehicle=" + enabledByVehicle +
				", licenses=" + (licenses != null && licenses.size() > 0) +
				'}';
	}
}
