/*
 * Wraps a service record together with a list position and a privacy-conflict flag, passes most
 * getters through to the record, and packs its fields into bit-flag and code values in the ForVAL
 * methods. Where those methods look at licenses, they read only the first entry of the license
 * list. Equality and hashing both work from one hash built from the record's present fields, the
 * conflict flag and, optionally, the position.
 */
package coreservices.models;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.State;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.enabledisableservicestate.EnableDisableServiceState;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.enabledisableservicestate.ServiceStatusType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.enabledisableservicestate.StatusReasonType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.AbstractOperationType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.DependentServiceIDType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.DirtType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.EnumServiceType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.HttpOperationType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.MqttOperationType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.PrivacyGroupType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.PrivacyGroupsType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.ServiceType;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Wrapper class for Service
 *
 */
public class OnlineService {
    /**
     * The wrapped record that nearly every getter reads through; the public constructor refuses
     * null, but the package-level constructor and setService can leave it null.
     */
    private ServiceType service;
    /**
     * Position of this service in its list; it is part of equals and hashCode unless the
     * two-argument forms are called with considerPosition false.
     */
    private short pos;
    /**
     * Set only from outside through setPrivacyConflict; it clears bit 0 of
     * getDisableReasonsOneForVAL and takes part in hashCode.
     */
    private boolean privacyConflict = false;

    // ======================================================================================
    //   Constructor
    // ======================================================================================
    public OnlineService(ServiceType service, short pos) throws IllegalArgumentException  {
        if (service == null) {
            throw new java.lang.IllegalArgumentException("Instance of OSAM-Class 'Service' must not be null!");
        }
        this.service = service;
        this.pos = pos;
    }

    /**
     * Leaves service null, so every method that reads through service throws NullPointerException
     * until setService is called.
     */
    OnlineService() {}

    public boolean getBlocksDisabling() {
        return service.getBlocksDisabling();
    }

    public boolean hasBlocksDisabling() {
        return service.hasBlocksDisabling();
    }

    public List<License> getLicense() {
        return service.getLicense();
    }

    public boolean hasLicense() {
        return service.hasLicense();
    }

    public boolean getLicenseRequired() {
        return service.getLicenseRequired();
    }

    public boolean hasLicenseRequired() {
        return service.hasLicenseRequired();
    }

    public boolean getPrimaryUserRequired() {
        return service.getPrimaryUserRequired();
    }

    public boolean hasPrimaryUserRequired() {
        return service.hasPrimaryUserRequired();
    }

    public PrivacyGroupsType getPrivacyGroups() {
        return service.getPrivacyGroups();
    }

    public boolean hasPrivacyGroups() {
        return service.hasPrivacyGroups();
    }

    public String getServiceId() {
        // Returns an empty string in place of null, while hasServiceId still reports the record's
        // own view, so callers that need to tell "absent" from "empty" should use hasServiceId.
        return service.getServiceId() != null ? service.getServiceId() : "";
    }

    public boolean hasServiceId() {
        return service.hasServiceId();
    }

    public ServiceStatusType getServiceStatus() {
        return service.getServiceStatus();
    }

    public boolean hasServiceStatus() {
        return service.hasServiceStatus();
    }

    public EnumServiceType getServiceType() {
        return service.getServiceType();
    }

    public boolean hasServiceType() {
        return service.hasServiceType();
    }

    public boolean getTermsAndConditionsRequired() {
        return service.getTermsAndConditionsRequired();
    }

    public boolean hasTermsAndConditionsRequired() {
        return service.hasTermsAndConditionsRequired();
    }

    public DirtType getDirt() {
        return service.getDirt();
    }

    public boolean hasDirt() {
        return service.hasDirt();
    }

    public String getUrl() {
        // A null URL becomes an empty string; hashCode only uses this value when hasUrl is true.
        return service.getUrl() != null ? service.getUrl() : "";
    }

    /**
     * sets Url on the wrapped service object
     * @param url the new URL
     */
    public void setUrl(String url) {
        service.setUrl(url);
    }

    public boolean hasUrl() {
        return service.hasUrl();
    }

    public List<HttpOperationType> getHttpOperation() {
        // Sorts the list object the record returns and hands back that same object, so the caller
        // sees operations ordered by id, with null ids and null entries placed last.
        List<HttpOperationType> httpOperationSortList = service.getHttpOperation();
        // Because hashCode calls this getter, sorting here also makes the hash independent of the
        // order in which the operations were stored.
        httpOperationSortList.sort(Comparator.nullsLast(Comparator.comparing(AbstractOperationType::getId, Comparator.nullsLast(Comparator.naturalOrder()))));
        return httpOperationSortList;
    }

    public boolean hasHttpOperation() {
        return service.hasHttpOperation();
    }

    public List<MqttOperationType> getMqttOperation() {
        List<MqttOperationType> mqttOperationSortList = service.getMqttOperation();
        // Same ordering as the HTTP operations: ascending id, with null ids and null entries last.
        mqttOperationSortList.sort(Comparator.nullsLast(Comparator.comparing(AbstractOperationType::getId, Comparator.nullsLast(Comparator.naturalOrder()))));
        return mqttOperationSortList;
    }

    public boolean hasMqttOperation() {
        return service.hasMqttOperation();
    }

    public DependentServiceIDType getDependentServiceID() {
        return service.getDependentServiceID();
    }

    public boolean hasDependentServiceID() {
        return service.hasDependentServiceID();
    }

    public ServiceType getService() {
        return service;
    }

    public void setService(ServiceType service) {
        this.service = service;
    }

    /**
     * Builds the service-state word bit by bit from the status, the first license, the blocking
     * flag, the license requirement and the privacy groups. Example: an enabled service with no
     * license warning, no blocksDisabling value, no license requirement and only PersonalGps in
     * its privacy groups gives 1|2|0x20|0x80 = 0xA3 = 163.
     */
    public int getServiceStateForVAL() {
        int retVal = 0;
        // Bit 0: 0 = off, 1 = on
        if (getServiceStatus() != null && EnableDisableServiceState.Enabled.toString().equals(getServiceStatus().getStatus().toString())) {
            // The check compares the text of the status with the text of the Enabled constant, so
            // the two enum types only need matching names.
            retVal |= 1;
        }

        // Bit 1: always set
        retVal |= 2;

        // Bit 2: 0 = license OK, 1 = license expiration hint
        if (getLicense() != null && !getLicense().isEmpty() && getLicense().get(0).getWarn()) {
            // Only the warn flag of the first license counts; later licenses in the list never set
            // this bit.
            retVal |= 4;
        }

        // Bit 5: set if disabling is not blocked
        if (!hasBlocksDisabling() || !getBlocksDisabling()) {
            // A missing blocksDisabling value is treated the same as false, so the bit is set in
            // both cases.
            retVal |= 0x20;
        }

        // Bit 6: 0 = no license, 1 = license required
        if (getLicenseRequired()) {
            retVal |= 0x40;
        }

        // Bit 7: personal GPS data requested by service
        List<PrivacyGroupType> privacyGroups = (getPrivacyGroups() != null) ? getPrivacyGroups().getPrivacyGroup() : null;
        // With no privacy groups, bits 7 to 13 all stay clear.
        if (privacyGroups != null) {
            if (privacyGroups.contains(PrivacyGroupType.PersonalGps)) {
                retVal |= 0x80;
            }

            // Bit 8: pseudonymous GPS data requested by service
            if (privacyGroups.contains(PrivacyGroupType.PseudonymousGps)) {
                retVal |= 0x100;
            }

            // Bit 9: personal user data requested by service
            if (privacyGroups.contains(PrivacyGroupType.PersonalUser)) {
                retVal |= 0x200;
            }

            // Bit 10: personal vehicle data requested by service
            if (privacyGroups.contains(PrivacyGroupType.PersonalVehicle)) {
                retVal |= 0x400;
            }

            // Bit 11: anonymous data requested by service
            if (privacyGroups.contains(PrivacyGroupType.AnonymousData)) {
                retVal |= 0x800;
            }

            // Bit 12: anonymous data without GPS requested by service
            if (privacyGroups.contains(PrivacyGroupType.AnonymousDataNoGPS)) {
                retVal |= 0x1000;
            }

            // Bit 13: dormant service
            if (privacyGroups.contains(PrivacyGroupType.DormantService)) {
                retVal |= 0x2000;
            }
        }

        return retVal;
    }

    /**
     * The result is 2 when userSettingsBit0 is false and 3 when it is true.
     */
    public short getUserSettingsForVAL(boolean userSettingsBit0) {
        // Bit 0: 0 = service disabled for user, 1 = service enabled for user
        // Bit 1: always set
        short retVal = 0;
        retVal |= 2;
        if (userSettingsBit0) {
            retVal |= 1;
        }
        return retVal;
    }

    public short getLicenseStateForVAL() {
        // Returns 0 both when there is no license and when the first license is NotLicensed, so
        // the two cases cannot be told apart from the result.
        License license = (getLicense() != null && !getLicense().isEmpty()) ? getLicense().get(0) : null;

        if (license != null) {
            State state = license.getState();
            if (State.NotLicensed == state) return 0;
            if (State.NotActivated == state) return 1;
            if (State.Activated == state) return 2;
            if (State.Expired == state) return 3;
            if (State.Offered == state) return 4;
            // Any other state, including null, maps to 5.
            return 5;
        }
        return 0;
    }

    public String getLicenseIdForVAL() {
        // These license getters all read only the first license and return an empty string when
        // the list is null or empty.
        License license = (getLicense() != null && !getLicense().isEmpty()) ? getLicense().get(0) : null;
        if (license != null) {
            return license.getId();
        }
        return "";
    }

    public String getPeriodOfValidityForVAL() {
        License license = (getLicense() != null && !getLicense().isEmpty()) ? getLicense().get(0) : null;
        if (license != null) {
            return license.getDuration();
        }
        return "";
    }

    public String getDateOfExpiryForVAL() {
        License license = (getLicense() != null && !getLicense().isEmpty()) ? getLicense().get(0) : null;
        if (license != null) {
            return license.getExpires();
        }
        return "";
    }

    public String getDateOfActivationForVAL() {
        License license = (getLicense() != null && !getLicense().isEmpty()) ? getLicense().get(0) : null;
        if (license != null) {
            return license.getActivation();
        }
        return "";
    }

    public short getDisableReasonsOneForVAL() {
        // Bit 0: set if there is no privacy conflict
        // Bit 1: set if service not disabled because initially disabled
        // Bit 2: set if service not disabled because switched off
        // Bit 3: set if service not disabled because no active license
        // Bit 4: set if service not disabled because primary user not verified
        // Bit 5: set if service not disabled because T&C not accepted
        // Bit 6: set if service not disabled because deactivated
        // Bit 7: always set
        short retVal = 0;
        // When the status or its reason list is missing, the method returns 0, so even bit 0 and
        // bit 7 stay clear.
        List<StatusReasonType> reasons = (getServiceStatus() != null) ? getServiceStatus().getReason() : null;

        // Each bit from 1 to 6 is set when its reason is absent. Example: reasons containing only
        // SwitchedOff and no privacy conflict give 0xFF without bit 2, that is 0xFB = 251.
        if (reasons != null) {
            if (!isPrivacyConflict()) {
                retVal |= 1;
            }
            if (!reasons.contains(StatusReasonType.InitiallyDisabled)) {
                retVal |= 2;
            }
            if (!reasons.contains(StatusReasonType.SwitchedOff)) {
                retVal |= 4;
            }
            if (!reasons.contains(StatusReasonType.NoActiveLicense)) {
                retVal |= 8;
            }
            if (!reasons.contains(StatusReasonType.PrimaryUserNotVerified)) {
                retVal |= 0x10;
            }
            if (!reasons.contains(StatusReasonType.TermsAndConditionsNotAccepted)) {
                retVal |= 0x20;
            }
            if (!reasons.contains(StatusReasonType.Deactivated)) {
                retVal |= 0x40;
            }
            retVal |= 0x80;
        }
        return retVal;
    }

    public short getDisableReasonsTwoForVAL() {
        // Bit 0: set whenever status reasons are present
        short retVal = 0;
        // The result is 1 when a reason list exists, even an empty one, and 0 otherwise.
        List<StatusReasonType> reasons = (getServiceStatus() != null) ? getServiceStatus().getReason() : null;

        if (reasons != null) {
            retVal |= 1;
        }
        return retVal;
    }

    public short getDisableReasonsThreeForVAL() {
        short retVal = 0;
        return retVal;
    }

    /**
     * Codes run from 1 for WebApp to 7 for MbbEssential; a null or any other type gives 0.
     */
    public short getServiceTypeForVAL() {
        EnumServiceType type = getServiceType();
        if (EnumServiceType.WebApp.equals(type)) {
            return 1;
        }
        else if (EnumServiceType.External.equals(type)) {
            return 2;
        }
        else if (EnumServiceType.App.equals(type)) {
            return 3;
        }
        else if (EnumServiceType.VehicleOnly.equals(type)) {
            return 4;
        }
        else if (EnumServiceType.Mbb.equals(type)) {
            return 5;
        }
        else if (EnumServiceType.MbbInternal.equals(type)) {
            return 6;
        }
        else if (EnumServiceType.MbbEssential.equals(type)) {
            return 7;
        }
        return 0;
    }

    public short getApnTypeForVAL() {
        DirtType dirt = service.getDirt();
        if (dirt != null) {
            // The APN value is narrowed to short, so only its low 16 bits are kept.
            return (short) (int) dirt.getAPN();
        }
        return 0;
    }

    public short getRequiresOneForVAL() {
        short retVal = 0;
        // Bit 0: 0 = no license needed, 1 = license needed
        // Bit 2: 0 = no agreement needed, 1 = agreement needed
        if (getTermsAndConditionsRequired()) {
            retVal |= 4;
        }
        if (getLicenseRequired()) {
            retVal |= 1;
        }
        return retVal;
    }

    public short getRequiresTwoForVAL() {
        return 0;
    }

    public String getTokenUuidForVAL() {
        return "";   // token is not supported for online service
    }

    public short getPos() {
        return pos;
    }

    public boolean isPrivacyConflict() {
        return privacyConflict;
    }

    public void setPrivacyConflict(boolean privacyConflict) {
        this.privacyConflict = privacyConflict;
    }

    public void setPos(short pos) {
        this.pos = pos;
    }

    @Override
    public String toString() {
        return service.toString();
    }

	// ================================================================================================
    // standard helper methods for JAVABean purposes (equals, hashCode ...)
    // ================================================================================================

    /**
     * Compares the supplied object with 'this' instance.<br>
     * It is possible to define the position property is relevant for the comparing.
     *
     * @param obj
     *            the object to compare with.
     * @param considerPosition
     *            if = true, the position property is considered for comparsion of the supplied object.
     * @return True, if they are identical, otherwise false.
     */
    public boolean equals(final Object obj, boolean considerPosition) {
        // Two objects count as equal when their hashCode(considerPosition) values match, so
        // services at different positions are equal here only when considerPosition is false.
        return (obj instanceof OnlineService) ? hashCode(considerPosition) == ((OnlineService) obj).hashCode(considerPosition)
                : false;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        return equals(obj, true);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return hashCode(true);
    }

    /**
     * Generates a hashcode for this instance.<br>
     * It's possible to define that the position property is relevant for the hashcode creation.
     *
     * @param considerPosition
     *            if = true, the position property is included in the evaluation of the hashcode of 'this' object.
     * @return hashCode
     */
    public int hashCode(boolean considerPosition) {

        // Objects.hash takes the arguments in order, so moving one changes every hash. An absent
        // field adds null rather than its default, which keeps "not set" apart from "set to
        // false". Lists and nested types add their toString text, and the operation lists arrive
        // already sorted by their getters.
        return Objects.hash(
                considerPosition ? getPos() : null,
                hasBlocksDisabling() ? getBlocksDisabling() : null,
                hasLicense() ? getLicense().toString() : null,
                hasLicenseRequired() ? getLicenseRequired() : null,
                hasPrimaryUserRequired() ? getPrimaryUserRequired() : null,
                hasPrivacyGroups() ? getPrivacyGroups().toString() : null,
                hasServiceId() ? getServiceId() : null,
                hasServiceStatus() ? getServiceStatus().toString() : null,
                hasServiceType() ? getServiceType().toString() : null,
                hasDependentServiceID() ? getDependentServiceID().toString() : null,
                hasMqttOperation() ? getMqttOperation().toString() : null,
                hasHttpOperation() ? getHttpOperation().toString() : null,
                hasTermsAndConditionsRequired() ? getTermsAndConditionsRequired() : null,
                hasUrl() ? getUrl() : null,
                isPrivacyConflict()
        );
    }
}
