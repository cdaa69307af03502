/*
 * Holds the configuration and state of one online service and turns it into the numeric and string
 * values read by the ForVAL getters. setFromMbbServiceType fills the model from a backend
 * ServiceType. Two static helpers convert its HTTP and MQTT operation lists, deciding per
 * operation between device and user token auth. The ForVAL getters pack the enabled flag, disable
 * reasons, privacy groups, license data and service type into bit masks and small codes, and read
 * only the first license entry. The master and slave id sets classify the service. Equality and
 * hashing both go through hashCode(considerPosition), which sorts both operation lists in place.
 */
package coreservices.models;

import coreservices.configuration.type.DisableReasonEnum;
import coreservices.configuration.type.ExtAuthEnum;
import coreservices.configuration.type.PrivacyGroupEnum;
import coreservices.configuration.type.ServiceTypeEnum;
import coreservices.token.ITokenService;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.License;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.licensemanagement.license.State;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.AuthLevelType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.AuthenticationType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.HttpOperationType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.MqttOperationType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.ServiceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class OnlineServiceModel {
    // operations (service id + operation id) which prefer the user token
    private static final String[] USER_TOKEN_DEFAULT_LIST = {
            "spin_v3retrieveSpin",
            "vehicleusers_v2readUserData",
            "vehicleusers_v2deleteUser"
    };
    /**
     * Lookup keys are the service id and the operation id joined with no separator, as built in
     * fromOsamHttpOperationType. Only operations in this set default to user token auth when
     * several auth levels are offered.
     */
    private static final Set<String> sUserTokenOperations = new HashSet<>(Arrays.asList(USER_TOKEN_DEFAULT_LIST));

    /**
     * Position of the service, set last by setFromMbbServiceType. It counts in hashCode and equals
     * unless considerPosition is false.
     */
    private short pos;
    private String serviceId;
    private boolean blocksDisabling = false;
    private EnumSet<DisableReasonEnum> disableReasons = EnumSet.noneOf(DisableReasonEnum.class);
    private EnumSet<PrivacyGroupEnum> privacyGroups = EnumSet.noneOf(PrivacyGroupEnum.class);
    private List<String> serviceDependencyList = new ArrayList<>();
    private ServiceTypeEnum serviceType = ServiceTypeEnum.MBB;
    private String url;
    private List<HttpOperation> httpOperationList = new ArrayList<>();
    private List<MqttOperation> mqttOperationList = new ArrayList<>();
    private boolean licenseRequired = false;
    private boolean primaryUserRequired = false;
    private boolean termsAndConditionsRequired = false;
    private List<License> licenseList = new ArrayList<>();
    /**
     * Stays 0 when the backend service has no Dirt element. getApnTypeForVAL narrows it to a
     * short.
     */
    private long apn;

    /**
     * A non-empty masters set makes isSlaveId true whatever slaves holds.
     */
    private Set<String> masters = new HashSet<>();
    private Set<String> slaves = new HashSet<>();

    /**
     * Default constructor
     */
    OnlineServiceModel() {
    }

    /**
     * Constructor which also sets the service ID
     *
     * @param serviceId
     */
    public OnlineServiceModel(String serviceId) {
        // Unlike setServiceId, null is stored as is here. The package-private default constructor
        // leaves serviceId null until a setter runs.
        this.serviceId = serviceId;
    }

    /**
     * Extract the list of HTTP operation data from the OSAM model.
     *
     * @param mbbHttpOperations
     * @param serviceId         The service the operations in this list belong to
     * @return The list of operation objects
     */
    private static List<HttpOperation> fromOsamHttpOperationType(List<HttpOperationType> mbbHttpOperations, String serviceId) {
        // Null entries in the input list are skipped. A null input list yields an empty list,
        // never null.
        List<HttpOperation> httpOperationList = new ArrayList<>();
        if (mbbHttpOperations != null) {
            for (HttpOperationType httpOperationType : mbbHttpOperations) {
                if (null != httpOperationType) {
                    HttpOperation httpOperation = new HttpOperation(httpOperationType.getUrl());

                    if (null != httpOperationType.getAuthentication()) {
                        // special case - only one auth type listed, take it directly
                        if (httpOperationType.getAuthentication().size() == 1) {
                            // With exactly one entry, T1x maps to DEVICE and any other level,
                            // including a missing one, maps to USER.
                            AuthenticationType auth = httpOperationType.getAuthentication().get(0);
                            httpOperation.setScope(auth.getScope());
                            httpOperation.setAuthType(
                                    auth.getAuthLevel() == AuthLevelType.T1x
                                            ? ITokenService.AuthType.DEVICE : ITokenService.AuthType.USER
                            );
                        } else if (httpOperationType.getAuthentication().size() > 1) {
                            // device auth as default, user token auth only for stored operations
                            AuthLevelType defaultAuthType =
                                    sUserTokenOperations.contains(serviceId + httpOperationType.getId()) ?
                                            AuthLevelType.T2x :
                                            AuthLevelType.T1x;

                            // search proper value in list
                            for (AuthenticationType auth : httpOperationType.getAuthentication()) {
                                // Every entry overwrites scope and auth type, so when no entry
                                // matches the preferred level the last entry wins. Example: for an
                                // unlisted operation with levels [T2x, T1x], the first pass sets
                                // USER, the second sets DEVICE and breaks on T1x.
                                httpOperation.setScope(auth.getScope());
                                httpOperation.setAuthType(
                                        auth.getAuthLevel() == AuthLevelType.T1x
                                                ? ITokenService.AuthType.DEVICE : ITokenService.AuthType.USER
                                );
                                if (auth.getAuthLevel() == defaultAuthType) {
                                    break;
                                }
                            }
                        }
                    }

                    // Operation id and external auth are set even when the authentication list is
                    // null or empty. In that case scope and auth type stay as the HttpOperation
                    // constructor left them.
                    httpOperation.setOperationId(httpOperationType.getId());
                    httpOperation.setExtAuth(ExtAuthEnum.fromMbbValue(httpOperationType.getExtAuth()));

                    httpOperationList.add(httpOperation);
                }
            }
        }
        return httpOperationList;
    }

    /**
     * Extract the list of MQTT operation data from the OSAM model.
     *
     * @param mbbMqttOperations
     * @param serviceId         The service the operations in this list belong to
     * @return The list of operation objects
     */
    private static List<MqttOperation> fromMbbMqttOperationType(List<MqttOperationType> mbbMqttOperations, String serviceId) {
        // Unlike the HTTP helper, this neither skips null entries nor consults the user-token set.
        List<MqttOperation> mqttOperations = new ArrayList<>();
        if (mbbMqttOperations != null) {
            for (MqttOperationType mbbMqttOperation : mbbMqttOperations) {
                AuthenticationType authentication = null;
                List<AuthenticationType> authenticationList = mbbMqttOperation.getAuthentication();

                if (authenticationList != null && !authenticationList.isEmpty()) {
                    // Only the first authentication entry is used; any further entries are
                    // ignored.
                    authentication = authenticationList.get(0);
                }

                // The user token flag is true only when that first entry has an auth level equal
                // to T2x. QoS falls back to QoS_0 when absent. Permission counts as granted when
                // absent, otherwise only when its string form equals granted.
                MqttOperation mqttOperation = new MqttOperation(authentication != null
                        ? authentication.getScope() : null,
                        authentication != null && authentication.hasAuthLevel() &&
                                authentication.getAuthLevel() == AuthLevelType.T2x,
                        mbbMqttOperation.getBrokerId(),
                        mbbMqttOperation.getBaseTopic(),
                        mbbMqttOperation.getTopic(),
                        mbbMqttOperation.getQos() != null ? mbbMqttOperation.getQos().toString() : "QoS_0",
                        serviceId,
                        mbbMqttOperation.getId(),
                        null,
                        null,
                        null,
                        mbbMqttOperation.getPermission() != null
                                ? (mbbMqttOperation.getPermission().toString().equals("granted"))
                                : true,
                        (short) 0,
                        ExtAuthEnum.fromMbbValue(mbbMqttOperation.getExtAuth()));
                mqttOperations.add(mqttOperation);
            }
        }
        return mqttOperations;
    }

    /**
     * Reads given OSAM Service type and transfer its contents into this model.
     *
     * @param service
     */
    public void setFromMbbServiceType(ServiceType service, short pos) {
        // The null check comes first so that no field is touched when it fails.
        if (service == null) {
            throw new IllegalArgumentException("Instance of OSAM-Class 'Service' must not be null!");
        }

        // String parts
        setServiceId(service.getServiceId());

        // Boolean parts
        setBlocksDisabling(service.hasBlocksDisabling() && service.getBlocksDisabling());

        // Enum data
        setPrivacyGroups(PrivacyGroupEnum.convertFromOsamPrivacyGroups(service.getPrivacyGroups()));
        // setServiceType maps a null result to MBB, so serviceType is never null afterwards.
        setServiceType(ServiceTypeEnum.getValueOf(service.getServiceType()));

        // Other data
        setUrl(service.getUrl());

        // Data from inner objects
        setHttpOperation(fromOsamHttpOperationType(service.getHttpOperation(), service.getServiceId()));
        // The raw backend service id is passed to both helpers, not the null-mapped value stored
        // by setServiceId.
        setMqttOperation(fromMbbMqttOperationType(service.getMqttOperation(), service.getServiceId()));
        // Each backend flag counts only when it is present and true; an absent flag becomes false.
        setLicenseRequired(service.hasLicenseRequired() && service.getLicenseRequired());
        setPrimaryUserRequired(service.hasPrimaryUserRequired() && service.getPrimaryUserRequired());
        setTermsAndConditionsRequired(service.hasTermsAndConditionsRequired() && service.getTermsAndConditionsRequired());
        setLicense(service.getLicense());

        // The enabled state and disable reasons
        setDisableReasons(DisableReasonEnum.convertFromOsam(service.getServiceStatus()));
        // Without a dependent-service element the earlier dependency list is kept rather than
        // cleared.
        if (service.getDependentServiceID() != null) {
            setServiceDependencyList(service.getDependentServiceID().getDepID());
        }

        // Destination IRT
        setApn(service.getDirt() == null ? 0 : service.getDirt().getAPN());

        // masters and slaves are not touched here and keep whatever was set before.
        setPos(pos);
    }

    public void setBlocksDisabling(boolean blocksDisabling) {
        this.blocksDisabling = blocksDisabling;
    }

    public List<License> getLicense() {
        // setLicense never stores null, so the fallback guards only against reflective or subclass
        // changes.
        return licenseList != null ? licenseList : new ArrayList<>();
    }

    public void setLicense(List<License> licenseList) {
        this.licenseList = licenseList != null ? licenseList : new ArrayList<>();
    }

    public boolean getLicenseRequired() {
        return licenseRequired;
    }

    public void setLicenseRequired(boolean licenseRequired) {
        this.licenseRequired = licenseRequired;
    }

    public boolean getPrimaryUserRequired() {
        return primaryUserRequired;
    }

    public void setPrimaryUserRequired(boolean primaryUserRequired) {
        this.primaryUserRequired = primaryUserRequired;
    }

    public EnumSet<DisableReasonEnum> getDisableReasons() {
        return disableReasons;
    }

    public void setDisableReasons(EnumSet<DisableReasonEnum> disableReasons) {
        // A null argument becomes an empty set, which isEnabled reads as enabled.
        this.disableReasons = disableReasons != null ? disableReasons : EnumSet.noneOf(DisableReasonEnum.class);
    }

    public long getApn() {
        return apn;
    }

    public void setApn(long apn) {
        this.apn = apn;
    }

    public EnumSet<PrivacyGroupEnum> getPrivacyGroups() {
        return privacyGroups;
    }

    public void setPrivacyGroups(EnumSet<PrivacyGroupEnum> privacyGroups) {
        this.privacyGroups = privacyGroups != null ? privacyGroups : EnumSet.noneOf(PrivacyGroupEnum.class);
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        // A null id is stored as an empty string.
        this.serviceId = serviceId != null ? serviceId : "";
    }

    public boolean isEnabled() {
        // A service counts as enabled exactly when no disable reason is recorded.
        return disableReasons.isEmpty();
    }

    public ServiceTypeEnum getServiceType() {
        return serviceType;
    }

    public void setServiceType(ServiceTypeEnum serviceType) {
        this.serviceType = serviceType != null ? serviceType : ServiceTypeEnum.MBB;
    }

    public boolean getTermsAndConditionsRequired() {
        return termsAndConditionsRequired;
    }

    public void setTermsAndConditionsRequired(boolean termsAndConditionsRequired) {
        this.termsAndConditionsRequired = termsAndConditionsRequired;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        // A null url is stored as an empty string, but getUrl returns null on a model that has
        // never been through setUrl.
        this.url = url != null ? url : "";
    }

    /**
     * Sorts the stored list in place on every call and returns the live list itself. The outer
     * nullsLast puts null elements last, and the inner one puts elements with a null id after all
     * named ones. Example: ids [b, null, a] become [a, b, null].
     */
    public List<HttpOperation> getHttpOperation() {
        // sort by operation id, null entries last
        httpOperationList.sort(
                Comparator.nullsLast(
                        Comparator.comparing(HttpOperation::getOperationId, Comparator.nullsLast(Comparator.naturalOrder()))
                )
        );

        return httpOperationList;
    }

    public void setHttpOperation(List<HttpOperation> httpOperation) {
        // The given list is kept by reference, so later getHttpOperation calls sort the caller's
        // list too.
        this.httpOperationList = httpOperation != null ? httpOperation : new ArrayList<>();
    }

    /**
     * Same in-place sort as getHttpOperation, keyed on MqttOperation ids.
     */
    public List<MqttOperation> getMqttOperation() {
        // sort by operation id, null entries last
        mqttOperationList.sort(
                Comparator.nullsLast(
                        Comparator.comparing(MqttOperation::getOperationId, Comparator.nullsLast(Comparator.naturalOrder()))
                )
        );

        return mqttOperationList;
    }

    public void setMqttOperation(List<MqttOperation> mqttOperation) {
        this.mqttOperationList = mqttOperation != null ? mqttOperation : new ArrayList<>();
    }

    public List<String> getServiceDependencyList() {
        return serviceDependencyList;
    }

    public void setServiceDependencyList(List<String> serviceDependencyList) {
        this.serviceDependencyList = serviceDependencyList != null ? serviceDependencyList : new ArrayList<>();
    }

    public boolean getBlocksDisabling() {
        return blocksDisabling;
    }

    /**
     * Builds the state mask bit by bit from the other getters. Example: enabled, not blocking
     * disabling, license required, no license entries and no privacy groups give
     * 0x01|0x02|0x20|0x40 = 0x63 = 99.
     */
    public int getServiceStateForVAL() {
        int retVal = 0;

        // Bit 0: enabled
        if (isEnabled())
            retVal |= 0x01;

        // Bit 1 always set
        retVal |= 0x02;

        // Bit 2: license warning
        if (getLicense() != null && !getLicense().isEmpty() && getLicense().get(0).getWarn())
            retVal |= 0x04;

        // Bit 5: does not block disabling
        if (!getBlocksDisabling()) {
            // The bit is set when the service does not block disabling, so blocking services leave
            // it clear.
            retVal |= 0x20;
        }

        // Bit 6: license required
        if (getLicenseRequired()) {
            retVal |= 0x40;
        }

        // Bits 7 to 13: privacy groups
        EnumSet<PrivacyGroupEnum> privacyGroups = getPrivacyGroups();
        // setPrivacyGroups never stores null, so in practice this check always passes.
        if (privacyGroups != null) {

            // Bit 7: Tracking Data
            if (privacyGroups.contains(PrivacyGroupEnum.TRACKING_DATA)) {
                retVal |= 0x80;
            }

            // Bit 8: Location Data
            if (privacyGroups.contains(PrivacyGroupEnum.LOCATION_DATA)) {
                retVal |= 0x100;
            }

            // Bit 9: Personal Data
            if (privacyGroups.contains(PrivacyGroupEnum.PERSONAL_DATA)) {
                retVal |= 0x200;
            }

            // Bit 10: Anonymous Data
            if (privacyGroups.contains(PrivacyGroupEnum.ANONYMOUS_DATA)) {
                retVal |= 0x400;
            }

            // Bit 11: Anonymous Consent Data
            if (privacyGroups.contains(PrivacyGroupEnum.ANONYMOUS_CONSENT_DATA)) {
                retVal |= 0x800;
            }

            // Bit 12: Anonymous Interest Data
            if (privacyGroups.contains(PrivacyGroupEnum.ANONYMOUS_INTEREST_DATA)) {
                retVal |= 0x1000;
            }

            // Bit 13: Dormant Data
            if (privacyGroups.contains(PrivacyGroupEnum.DORMANT_DATA)) {
                retVal |= 0x2000;
            }
        }

        return retVal;
    }

    /**
     * Only the first license entry is inspected. No entries gives 0, the same as NotLicensed. A
     * null or unlisted state gives 5.
     */
    public short getLicenseStateForVAL() {

        License license = null;
        if (getLicense() != null && !getLicense().isEmpty()) {
            license = getLicense().get(0);
        }

        if (null != license) {
            State state = license.getState();

            if (State.NotLicensed == state) {
                return 0;
            } else if (State.NotActivated == state) {
                return 1;
            } else if (State.Activated == state) {
                return 2;
            } else if (State.Expired == state) {
                return 3;
            } else if (State.Offered == state) {
                return 4;
            } else {
                return 5;
            }
        }

        return 0;
    }

    /**
     * Returns an empty string when there are no license entries; otherwise the first entry's id.
     */
    public String getLicenseIdForVAL() {

        License license = null;
        if (getLicense() != null && !getLicense().isEmpty()) {
            license = getLicense().get(0);
        }

        if (null != license) {
            return license.getId();
        }

        return "";
    }

    /**
     * Same first-entry rule as getLicenseIdForVAL, returning its duration.
     */
    public String getPeriodOfValidityForVAL() {

        License license = null;
        if (getLicense() != null && !getLicense().isEmpty()) {
            license = getLicense().get(0);
        }

        if (null != license) {
            return license.getDuration();
        }

        return "";
    }


    /**
     * Same first-entry rule, returning the expiry value of the first license.
     */
    public String getDateOfExpiryForVAL() {

        License license = null;
        if (getLicense() != null && !getLicense().isEmpty()) {
            license = getLicense().get(0);
        }

        if (null != license) {
            return license.getExpires();
        }

        return "";
    }

    /**
     * Same first-entry rule, returning the activation value of the first license.
     */
    public String getDateOfActivationForVAL() {

        License license = null;
        if (getLicense() != null && !getLicense().isEmpty()) {
            license = getLicense().get(0);
        }

        if (null != license) {
            return license.getActivation();
        }

        return "";
    }

    /**
     * The bits are inverted relative to the reasons: each bit is set when its reason is absent.
     * Example: no reasons give 0x7F|0x80 = 0xFF; with only SWITCHED_OFF the 0x04 bit drops out,
     * giving 0xFB = 251.
     */
    public short getDisableReasonsOneForVAL() {
        short retVal = 0;
        EnumSet<DisableReasonEnum> reasons = getDisableReasons();

        if (!reasons.contains(DisableReasonEnum.PRIVACY_CONFLICT))
            retVal |= 0x01;                                 // bit0

        if (!reasons.contains(DisableReasonEnum.INITIALLY_DISABLED))
            retVal |= 0x02;   // bit1

        if (!reasons.contains(DisableReasonEnum.SWITCHED_OFF))
            retVal |= 0x04;                               // bit2

        if (!reasons.contains(DisableReasonEnum.NO_ACTIVE_LICENSE))
            retVal |= 0x08;                                // bit3

        if (!reasons.contains(DisableReasonEnum.PRIMARY_USER_NOT_VERIFIED))
            retVal |= 0x10;                                     // bit4


        if (!reasons.contains(DisableReasonEnum.TERMS_AND_CONDITIONS_NOT_ACCEPTED))
            retVal |= 0x20;

        if (!reasons.contains(DisableReasonEnum.DEACTIVATED))
            retVal |= 0x40;

        // bit7 always set
        retVal |= 1 << 7;

        return retVal;
    }

    /**
     * Uses the same inverted scheme as getDisableReasonsOneForVAL. With no reasons the result is
     * 3; with both reasons present it is 0.
     */
    public short getDisableReasonsTwoForVAL() {
        short retVal = 0;
        EnumSet<DisableReasonEnum> reasons = getDisableReasons();

        if (!reasons.contains(DisableReasonEnum.NOT_CONFIGURED))
            retVal |= 0x01;                                      // bit0

        if (!reasons.contains(DisableReasonEnum.DISABLED_BY_FLEET_ADMIN))
            retVal |= 0x02;                                      // bit1

        return retVal;
    }

    /**
     * Always 0; no model state feeds this value.
     */
    public short getDisableReasonsThreeForVAL() {
        return 0;
    }

    /**
     * Maps the seven listed service types to 1 through 7 in the order shown, and any other
     * constant to 0.
     */
    public short getServiceTypeForVAL() {

        ServiceTypeEnum type = getServiceType();
        if (ServiceTypeEnum.WEBAPP.equals(type)) {
            return 1;
        }else if (ServiceTypeEnum.EXTERNAL.equals(type)) {
            return 2;
        }else if (ServiceTypeEnum.APP.equals(type)) {
            return 3;
        }else if (ServiceTypeEnum.VEHICLE_ONLY.equals(type)) {
            return 4;
        }else if (ServiceTypeEnum.MBB.equals(type)) {
            return 5;
        }else if (ServiceTypeEnum.MBB_INTERNAL.equals(type)) {
            return 6;
        }else if (ServiceTypeEnum.MBB_ESSENTIAL.equals(type)) {
            return 7;
        }else {
            return 0;
        }
    }

    /**
     * The cast keeps only the low 16 bits of apn.
     */
    public short getApnTypeForVAL() {
        return (short) apn;
    }

    /**
     * Only the terms-and-conditions flag (0x04) and the license flag (0x01) contribute. Example:
     * both required gives 5.
     */
    public short getRequiresOneForVAL() {
        short retVal = 0;

        if (getTermsAndConditionsRequired())
            retVal |= 0x04;

        if (getLicenseRequired())
            retVal |= 0x01;

        return retVal;
    }

    /**
     * Always 0, like getDisableReasonsThreeForVAL.
     */
    public short getRequiresTwoForVAL() {
        return 0;
    }

    /**
     * Always returns an empty string.
     */
    public String getTokenUuidForVAL() {
        return "";
    }


    public short getPos() {
        return pos;
    }

    public void setPos(short pos) {
        this.pos = pos;
    }


    public void setMasters(Set<String> masters) {
        // A null argument becomes a new empty set. A non-null set is kept by reference, so
        // addMaster and removeMaster change the caller's set.
        this.masters = masters != null ? masters : new HashSet<>();
    }

    public Set<String> getMasters() {
        return this.masters;
    }

    public void setSlaves(Set<String> slaves) {
        this.slaves = slaves != null ? slaves : new HashSet<>();
    }

    public Set<String> getSlaves() {
        return this.slaves;
    }

    public void addMaster(String master) {
        if (master != null) {
            masters.add(master);
        }
    }

    public void addSlave(String slave) {
        if (slave != null) {
            slaves.add(slave);
        }
    }

    public void removeMaster(String master) {
        masters.remove(master);
    }

    public void removeSlave(String slave) {
        slaves.remove(slave);
    }

    public boolean isSlaveId() {
        return !masters.isEmpty();
    }

    /**
     * Counts as master only with slaves and no masters; a model with both sets filled is treated
     * as a slave.
     */
    public boolean isMasterId() {
        return !slaves.isEmpty() && masters.isEmpty();
    }

    /**
     * True only when both sets are empty. Exactly one of the three classification methods is true
     * for any model.
     */
    public boolean isIndependentId() {
        return masters.isEmpty() && slaves.isEmpty();
    }


    @Override
    public String toString() {
        // pos, masters and slaves are left out of this text.
        String ret = "OnlineServiceModel:\n";
        ret += "  blocksDisabling=" + blocksDisabling + "\n";
        ret += "  disableReasons=" + disableReasons + "\n";
        ret += "  serviceDependencyList=" + serviceDependencyList + "\n";
        ret += "  apn=" + apn + "\n";
        ret += "  httpOperation=" + httpOperationList + "\n";
        ret += "  license=" + licenseList + "\n";
        ret += "  licenseRequired=" + licenseRequired + "\n";
        ret += "  mqttOperation=" + mqttOperationList + "\n";
        ret += "  primaryUserRequired=" + primaryUserRequired + "\n";
        ret += "  privacyGroups=" + privacyGroups + "\n";
        ret += "  serviceId=" + serviceId + "\n";
        ret += "  serviceType=" + serviceType + "\n";
        ret += "  termsAndConditionsRequired=" + termsAndConditionsRequired + "\n";
        ret += "  url=" + url + "\n";
        return ret;
    }

    public boolean equals(Object obj, boolean considerPosition) {
        // Two models count as equal when their hashCode(considerPosition) values match. masters
        // and slaves do not take part.
        return obj instanceof OnlineServiceModel
                && hashCode(considerPosition) == ((OnlineServiceModel) obj).hashCode(considerPosition);
    }

    @Override
    public boolean equals(Object obj) {
        return equals(obj, true);
    }

    public int hashCode(boolean considerPosition) {
        // When considerPosition is false, null stands in for pos so the position has no effect.
        // Calling getHttpOperation and getMqttOperation sorts both lists before their string forms
        // are hashed, so list order does not change the result.
        return Objects.hash(
                considerPosition ? getPos() : null,
                getBlocksDisabling(),
                getDisableReasons(),
                isEnabled(),
                getLicense().toString(),
                getLicenseRequired(),
                getPrimaryUserRequired(),
                getPrivacyGroups().toString(),
                getServiceId(),
                getServiceType().toString(),
                getServiceDependencyList(),
                getMqttOperation().toString(),
                getHttpOperation().toString(),
                getTermsAndConditionsRequired(),
                getUrl(),
                getApn());
    }

    @Override
    public int hashCode() {
        return hashCode(true);
    }


}
