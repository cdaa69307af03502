/*
 * Keeps an in-memory store of nine kinds of mobile-communication sensor reports, one
 * ConcurrentHashMap per kind keyed by a UUID string, and tells Observable observers whenever an
 * entry is written. Pub/sub messages reach the shared listener registered by
 * subscribeToIDSMobileComEvents. onIDSMobileComMessage picks a JSON converter and update method by
 * topic, and handleIDSMobileComMessage parses the payload and fills in any missing id, name or
 * uri. updateViwiObjectInMap then stores the object and calls setAndNotifyChanges. Ids are
 * name-based type 5 UUIDs drawn from a per-kind namespace, so the same lowercased name always
 * yields the same id within a kind. The constructor is private, so the only object is the one
 * getInstance builds, seeded with one default entry per map, and the handlers reach it through the
 * static instance field.
 */
package coreservices.viwi;

import coreservices.util.JsonConverter;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import mitetec.os.Bundle;
import mitetec.util.Log;

import pubsub.MessageListener;
import pubsub.PubSubTopic;
import pubsub.SystemPubSubTopic;
import pubsub.broker.MessageBroker;

import viwi.common.v1_0.ViwiResource;
import viwi.common.v1_0.models.ViwiObject;
import viwi.idsmobilecomsensor.v0_2_0.IDSMobileComSensor;
import viwi.idsmobilecomsensor.v0_2_0.jsonconverter.ApnConfigurationChangeReportObjectJsonConverter;
import viwi.idsmobilecomsensor.v0_2_0.jsonconverter.FirewallFilterReportObjectJsonConverter;
import viwi.idsmobilecomsensor.v0_2_0.jsonconverter.NatUpdateReportObjectJsonConverter;
import viwi.idsmobilecomsensor.v0_2_0.jsonconverter.OsLogReportObjectJsonConverter;
import viwi.idsmobilecomsensor.v0_2_0.jsonconverter.SmackAuditReportObjectJsonConverter;
import viwi.idsmobilecomsensor.v0_2_0.jsonconverter.SmsLogReportObjectJsonConverter;
import viwi.idsmobilecomsensor.v0_2_0.jsonconverter.VmProcessPerformanceReportObjectJsonConverter;
import viwi.idsmobilecomsensor.v0_2_0.jsonconverter.VmProcessReportObjectJsonConverter;
import viwi.idsmobilecomsensor.v0_2_0.jsonconverter.VttlReportObjectJsonConverter;
import viwi.idsmobilecomsensor.v0_2_0.models.ApnConfigurationChangeReportObject;
import viwi.idsmobilecomsensor.v0_2_0.models.FirewallFilterReportObject;
import viwi.idsmobilecomsensor.v0_2_0.models.NatUpdateReportObject;
import viwi.idsmobilecomsensor.v0_2_0.models.OsLogReportObject;
import viwi.idsmobilecomsensor.v0_2_0.models.SmackAuditReportObject;
import viwi.idsmobilecomsensor.v0_2_0.models.SmsLogReportObject;
import viwi.idsmobilecomsensor.v0_2_0.models.VmProcessPerformanceReportObject;
import viwi.idsmobilecomsensor.v0_2_0.models.VmProcessReportObject;
import viwi.idsmobilecomsensor.v0_2_0.models.VttlReportObject;

/**
 * Extends java.util.Observable so that setChanged and notifyObservers can hand a change map to
 * every registered observer, calling each one on the thread that performed the update.
 */
public class ViwiServiceIdsMobileComSensorData extends Observable {

    /**
     * Tag passed to Log for every message this class writes.
     */
    private static final String LOG_TAG = ViwiServiceIdsMobileComSensorData.class.getSimpleName();


    /**
     * Created lazily by getInstance under the class lock; it is also the target of the method
     * references that onIDSMobileComMessage builds for each update.
     */
    private static ViwiServiceIdsMobileComSensorData instance;


    /**
     * One map per report kind, each keyed by the UUID string that is also the stored object's id;
     * ConcurrentHashMap lets pub/sub handlers write while other threads read, but it rejects null
     * keys and values.
     */
    private final Map<String, ApnConfigurationChangeReportObject> mApnConfigurationChangeReportMap;
    private final Map<String, FirewallFilterReportObject> mFirewallFilterReportMap;
    private final Map<String, NatUpdateReportObject> mNatUpdateReportMap;
    private final Map<String, OsLogReportObject> mOsLogReportMap;
    private final Map<String, SmackAuditReportObject> mSmackAuditReportMap;
    private final Map<String, SmsLogReportObject> mSmsLogReportMap;
    private final Map<String, VmProcessPerformanceReportObject> mVmProcessPerformanceReportMap;
    private final Map<String, VmProcessReportObject> mVmProcessReportMap;
    private final Map<String, VttlReportObject> mVttlReportMap;

    /**
     * Namespace for APN report ids: a type 5 UUID of the root UUID and the service id concatenated
     * with the resource id, so each kind gets its own namespace and equal names in different kinds
     * give different ids. Static initializers run in textual order, so every namespace constant
     * must stay above the uuid constant built from it, or that uuid would be computed from a null
     * namespace.
     */
    private static final UUID NAMESPACE_APN_CONFIGURATION_CHANGE_REPORTS =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID,
                    IDSMobileComSensor.getInstance().getServiceId() +
                            IDSMobileComSensor.Resources.RESOURCE_APN_CONFIGURATION_CHANGE_REPORTS.getResourceId());

    private static final UUID NAMESPACE_FIREWALL_FILTER_REPORTS =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID,
                    IDSMobileComSensor.getInstance().getServiceId() +
                            IDSMobileComSensor.Resources.RESOURCE_FIREWALL_FILTER_REPORTS.getResourceId());

    private static final UUID NAMESPACE_NAT_UPDATE_REPORTS =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID,
                    IDSMobileComSensor.getInstance().getServiceId() +
                            IDSMobileComSensor.Resources.RESOURCE_NAT_UPDATE_REPORTS.getResourceId());

    private static final UUID NAMESPACE_OS_LOG_REPORTS =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID,
                    IDSMobileComSensor.getInstance().getServiceId() +
                            IDSMobileComSensor.Resources.RESOURCE_OS_LOG_REPORTS.getResourceId());


    private static final UUID NAMESPACE_SMACK_AUDIT_REPORTS =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID,
                    IDSMobileComSensor.getInstance().getServiceId() +
                            IDSMobileComSensor.Resources.RESOURCE_SMACK_AUDIT_REPORTS.getResourceId());

    private static final UUID NAMESPACE_SMS_LOG_REPORTS =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID,
                    IDSMobileComSensor.getInstance().getServiceId() +
                            IDSMobileComSensor.Resources.RESOURCE_SMS_LOG_REPORTS.getResourceId());


    private static final UUID NAMESPACE_VM_PROCESS_PERFORMANCE_REPORTS =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID,
                    IDSMobileComSensor.getInstance().getServiceId() +
                            IDSMobileComSensor.Resources.RESOURCE_VM_PROCESS_PERFORMANCE_REPORTS.getResourceId());


    private static final UUID NAMESPACE_VM_PROCESS_REPORTS =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID,
                    IDSMobileComSensor.getInstance().getServiceId() +
                            IDSMobileComSensor.Resources.RESOURCE_VM_PROCESS_REPORTS.getResourceId());

    private static final UUID NAMESPACE_VTTL_REPORTS =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID,
                    IDSMobileComSensor.getInstance().getServiceId() +
                            IDSMobileComSensor.Resources.RESOURCE_VTTL_REPORTS.getResourceId());

    /**
     * Base resource path for APN reports; a stored object's uri is this path with its id appended,
     * both for the seeded entry and in the uri sent with each notification.
     */
    private static final String APN_CONFIGURATION_CHANGE_REPORTS_URI =
            ViwiServiceUtil.getResourcePath(ViwiResource.CSM_APN_CONFIGURATION_CHANGE_REPORT);

    private static final String FIREWALL_FILTER_REPORTS_URI =
            ViwiServiceUtil.getResourcePath(ViwiResource.CSM_FIREWALL_FILTER_REPORT);

    private static final String NAT_UPDATE_REPORTS_URI =
            ViwiServiceUtil.getResourcePath(ViwiResource.CSM_NAT_UPDATE_REPORT);

    private static final String OS_LOG_REPORTS_URI =
            ViwiServiceUtil.getResourcePath(ViwiResource.CSM_OS_LOG_REPORT);

    private static final String SMACK_AUDIT_REPORTS_URI =
            ViwiServiceUtil.getResourcePath(ViwiResource.CSM_SMACK_AUDIT_REPORT);

    private static final String SMS_LOG_REPORTS_URI =
            ViwiServiceUtil.getResourcePath(ViwiResource.CSM_SMS_LOG_REPORT);

    private static final String VM_PROCESS_PERFORMANCE_REPORTS_URI =
            ViwiServiceUtil.getResourcePath(ViwiResource.CSM_VM_PROCESS_PERFORMANCE_REPORT);

    private static final String VM_PROCESS_REPORTS_URI =
            ViwiServiceUtil.getResourcePath(ViwiResource.CSM_VM_PROCESS_REPORT);

    private static final String VTTL_REPORTS_URI =
            ViwiServiceUtil.getResourcePath(ViwiResource.CSM_VTTL_REPORT);


    /**
     * Default names of the seeded entries; they also feed the default uuid constants below and
     * fill in the name of any incoming report that arrives without one.
     */
    public static final String DEFAULT_APN_CONFIGURATION_CHANGE_REPORT_NAME = "apnConfigurationChangeReports";
    public static final String DEFAULT_FIREWALL_FILTER_REPORT_NAME = "firewallFilterReports";
    public static final String DEFAULT_NAT_UPDATE_REPORT_NAME = "natUpdateReports";
    public static final String DEFAULT_OS_LOG_REPORT_NAME = "osLogReports";
    public static final String DEFAULT_SMACK_AUDIT_REPORT_NAME = "smackAuditReports";
    public static final String DEFAULT_SMS_LOG_REPORT_NAME = "smsLogReports";
    public static final String DEFAULT_VM_PROCESS_PERFORMANCE_REPORT_NAME = "vmProcessPerformanceReports";
    public static final String DEFAULT_VM_PROCESS_REPORT_NAME = "vmProcessReports";
    public static final String DEFAULT_VTTL_REPORT_NAME = "vttlReports";


    /**
     * Fixed id of the seeded APN entry: the name-based UUID of the lowercased default name in its
     * kind's namespace. Because the name is lowercased first,
     * getApnConfigurationChangeReportObjectUuid("ApnConfigurationChangeReports") returns this same
     * string, and handleIDSMobileComMessage assigns it to any APN report that arrives without an
     * id.
     */
    public static final String uuidApnConfigurationChangeReport =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_APN_CONFIGURATION_CHANGE_REPORTS,
                    DEFAULT_APN_CONFIGURATION_CHANGE_REPORT_NAME.toLowerCase()).toString();

    public static final String uuidFirewallFilterReport =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_FIREWALL_FILTER_REPORTS,
                    DEFAULT_FIREWALL_FILTER_REPORT_NAME.toLowerCase()).toString();

    public static final String uuidNatUpdateReport =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_NAT_UPDATE_REPORTS,
                    DEFAULT_NAT_UPDATE_REPORT_NAME.toLowerCase()).toString();

    public static final String uuidOsLogReports =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_OS_LOG_REPORTS,
                    DEFAULT_OS_LOG_REPORT_NAME.toLowerCase()).toString();

    public static final String uuidSmackAuditReports =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_SMACK_AUDIT_REPORTS,
                    DEFAULT_SMACK_AUDIT_REPORT_NAME.toLowerCase()).toString();

    public static final String uuidSmsLogReports =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_SMS_LOG_REPORTS,
                    DEFAULT_SMS_LOG_REPORT_NAME.toLowerCase()).toString();

    public static final String uuidVmProcessPerformanceReports =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_VM_PROCESS_PERFORMANCE_REPORTS,
                    DEFAULT_VM_PROCESS_PERFORMANCE_REPORT_NAME.toLowerCase()).toString();

    public static final String uuidVmProcessReports =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_VM_PROCESS_REPORTS,
                    DEFAULT_VM_PROCESS_REPORT_NAME.toLowerCase()).toString();

    public static final String uuidVttlReports =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_VTTL_REPORTS,
                    DEFAULT_VTTL_REPORT_NAME.toLowerCase()).toString();

    /**
     * Builds the nine maps and seeds each one with a single entry whose id is the matching uuid
     * constant, whose name is the default name and whose uri is the resource path plus that id, so
     * every map starts with exactly one entry.
     */
    private ViwiServiceIdsMobileComSensorData() {

        mApnConfigurationChangeReportMap = new ConcurrentHashMap<>();
        mFirewallFilterReportMap = new ConcurrentHashMap<>();
        mNatUpdateReportMap = new ConcurrentHashMap<>();
        mOsLogReportMap = new ConcurrentHashMap<>();
        mSmackAuditReportMap = new ConcurrentHashMap<>();
        mSmsLogReportMap = new ConcurrentHashMap<>();
        mVmProcessPerformanceReportMap = new ConcurrentHashMap<>();
        mVmProcessReportMap = new ConcurrentHashMap<>();
        mVttlReportMap = new ConcurrentHashMap<>();


        // Apn Configuration Change Reports
        final ApnConfigurationChangeReportObject apnConfigurationChangeReportObject =
                new ApnConfigurationChangeReportObject();

        apnConfigurationChangeReportObject.setId(uuidApnConfigurationChangeReport);
        apnConfigurationChangeReportObject.setName(DEFAULT_APN_CONFIGURATION_CHANGE_REPORT_NAME);
        // The uri is built from getId() after setId has run, so setId must come first or the
        // appended id would be null; every block below keeps the same order.
        apnConfigurationChangeReportObject.setUri(APN_CONFIGURATION_CHANGE_REPORTS_URI +
                apnConfigurationChangeReportObject.getId());

        // The key is read back from the object so that map key and object id agree; later updates
        // replace this entry whenever a report carries this id or carries no id at all.
        mApnConfigurationChangeReportMap
                .put(apnConfigurationChangeReportObject.getId(), apnConfigurationChangeReportObject);



        // Firewall Filter Reports
        final FirewallFilterReportObject firewallFilterReportObject =
                new FirewallFilterReportObject();

        firewallFilterReportObject.setId(uuidFirewallFilterReport);
        firewallFilterReportObject.setName(DEFAULT_FIREWALL_FILTER_REPORT_NAME);
        firewallFilterReportObject.setUri(FIREWALL_FILTER_REPORTS_URI +
                firewallFilterReportObject.getId());

        mFirewallFilterReportMap.put(firewallFilterReportObject.getId(),
                firewallFilterReportObject);



        // Nat Update Reports
        final NatUpdateReportObject natUpdateReportObject =
                new NatUpdateReportObject();

        natUpdateReportObject.setId(uuidNatUpdateReport);
        natUpdateReportObject.setName(DEFAULT_NAT_UPDATE_REPORT_NAME);
        natUpdateReportObject.setUri(NAT_UPDATE_REPORTS_URI +
                natUpdateReportObject.getId());

        mNatUpdateReportMap.put(natUpdateReportObject.getId(),
                natUpdateReportObject);



        // Os Log Reports
        final OsLogReportObject osLogReportObject =
                new OsLogReportObject();

        osLogReportObject.setId(uuidOsLogReports);
        osLogReportObject.setName(DEFAULT_OS_LOG_REPORT_NAME);
        osLogReportObject.setUri(OS_LOG_REPORTS_URI +
                osLogReportObject.getId());

        mOsLogReportMap.put(osLogReportObject.getId(),
                osLogReportObject);



        // Smack Audit Reports
        final SmackAuditReportObject smackAuditReportObject =
                new SmackAuditReportObject();

        smackAuditReportObject.setId(uuidSmackAuditReports);
        smackAuditReportObject.setName(DEFAULT_SMACK_AUDIT_REPORT_NAME);
        smackAuditReportObject.setUri(SMACK_AUDIT_REPORTS_URI +
                smackAuditReportObject.getId());

        mSmackAuditReportMap.put(smackAuditReportObject.getId(),
                smackAuditReportObject);



        // Sms Log Reports
        final SmsLogReportObject smsLogReportObject =
                new SmsLogReportObject();

        smsLogReportObject.setId(uuidSmsLogReports);
        smsLogReportObject.setName(DEFAULT_SMS_LOG_REPORT_NAME);
        smsLogReportObject.setUri(SMS_LOG_REPORTS_URI +
                smsLogReportObject.getId());

        mSmsLogReportMap.put(smsLogReportObject.getId(),
                smsLogReportObject);



        // VmProcessPerformance Reports
        final VmProcessPerformanceReportObject vmProcessPerformanceReportObject =
                new VmProcessPerformanceReportObject();

        vmProcessPerformanceReportObject.setId(uuidVmProcessPerformanceReports);
        vmProcessPerformanceReportObject.setName(DEFAULT_VM_PROCESS_PERFORMANCE_REPORT_NAME);
        vmProcessPerformanceReportObject.setUri(VM_PROCESS_PERFORMANCE_REPORTS_URI +
                vmProcessPerformanceReportObject.getId());

        mVmProcessPerformanceReportMap.put(vmProcessPerformanceReportObject.getId(),
                vmProcessPerformanceReportObject);



        // VmProcess Reports
        final VmProcessReportObject vmProcessReportObject =
                new VmProcessReportObject();

        vmProcessReportObject.setId(uuidVmProcessReports);
        vmProcessReportObject.setName(DEFAULT_VM_PROCESS_REPORT_NAME);
        vmProcessReportObject.setUri(VM_PROCESS_REPORTS_URI +
                vmProcessReportObject.getId());

        mVmProcessReportMap.put(vmProcessReportObject.getId(),
                vmProcessReportObject);



        // VttlReport Reports
        final VttlReportObject vttlReportObject =
                new VttlReportObject();

        vttlReportObject.setId(uuidVttlReports);
        vttlReportObject.setName(DEFAULT_VTTL_REPORT_NAME);
        vttlReportObject.setUri(VTTL_REPORTS_URI +
                vttlReportObject.getId());

        mVttlReportMap.put(vttlReportObject.getId(),
                vttlReportObject);
    }



    /**
     * Lazily creates the single instance; synchronized so two threads calling at the same time
     * cannot build two objects, each with its own maps. The first call also runs the constructor's
     * seeding.
     */
    public static synchronized ViwiServiceIdsMobileComSensorData getInstance() {
        if (instance == null) {
            instance = new ViwiServiceIdsMobileComSensorData();
        }
        return instance;
    }


    /**
     * Returns the live map itself rather than a copy, so changes a caller makes through it skip
     * setAndNotifyChanges and are seen by every other caller.
     */
    Map<String, ApnConfigurationChangeReportObject> getApnConfigurationChangeReportObjectMap() {
        return mApnConfigurationChangeReportMap;
    }

    /**
     * The null guard is needed because ConcurrentHashMap.get throws NullPointerException for a
     * null key; a null uuid and an unknown uuid both give null.
     */
    ApnConfigurationChangeReportObject getApnConfigurationChangeReportObject(final String uuid) {
        return uuid != null ? mApnConfigurationChangeReportMap.get(uuid) : null;
    }






    /**
     * The getter pairs for the other eight kinds follow the APN pair: the live map is returned
     * directly, and a null or unknown uuid gives null.
     */
    Map<String, FirewallFilterReportObject> getFirewallFilterReportObjectMap() {
        return mFirewallFilterReportMap;
    }

    FirewallFilterReportObject getFirewallFilterReportObject(final String uuid) {
        return uuid != null ? mFirewallFilterReportMap.get(uuid) : null;
    }


    Map<String, NatUpdateReportObject> getNatUpdateReportObjectMap() {
        return mNatUpdateReportMap;
    }

    NatUpdateReportObject getNatUpdateReportObject(final String uuid) {
        return uuid != null ? mNatUpdateReportMap.get(uuid) : null;
    }



    Map<String, OsLogReportObject> getOsLogReportObjectMap() {
        return mOsLogReportMap;
    }

    OsLogReportObject getOsLogReportObject(final String uuid) {
        return uuid != null ? mOsLogReportMap.get(uuid) : null;
    }



    Map<String, SmackAuditReportObject> getSmackAuditReportObjectMap() {
        return mSmackAuditReportMap;
    }

    SmackAuditReportObject getSmackAuditReportObject(final String uuid) {
        return uuid != null ? mSmackAuditReportMap.get(uuid) : null;
    }



    Map<String, SmsLogReportObject> getSmsLogReportObjectMap() {
        return mSmsLogReportMap;
    }

    SmsLogReportObject getSmsLogReportObject(final String uuid) {
        return uuid != null ? mSmsLogReportMap.get(uuid) : null;
    }


    Map<String, VmProcessPerformanceReportObject> getVmProcessPerformanceReportObjectMap() {
        return mVmProcessPerformanceReportMap;
    }

    VmProcessPerformanceReportObject getVmProcessPerformanceReportObject(final String uuid) {
        return uuid != null ? mVmProcessPerformanceReportMap.get(uuid) : null;
    }



    Map<String, VmProcessReportObject> getVmProcessReportObjectMap() {
        return mVmProcessReportMap;
    }

    VmProcessReportObject getVmProcessReportObject(final String uuid) {
        return uuid != null ? mVmProcessReportMap.get(uuid) : null;
    }



    Map<String, VttlReportObject> getVttlReportObjectMap() {
        return mVttlReportMap;
    }

    VttlReportObject getVttlReportObject(final String uuid) {
        return uuid != null ? mVttlReportMap.get(uuid) : null;
    }



    /**
     * Computes the id a report of this kind with the given name would get, by hashing the
     * lowercased name into the APN namespace; nothing is looked up or stored. For example
     * "apnConfigurationChangeReports" and "APNCONFIGURATIONCHANGEREPORTS" both yield
     * uuidApnConfigurationChangeReport, while null yields null.
     */
    String getApnConfigurationChangeReportObjectUuid(final String shownName) {
        if (null != shownName) {
            return ViwiUUIDType5.nameUUIDFromNamespaceAndString(
                    NAMESPACE_APN_CONFIGURATION_CHANGE_REPORTS, shownName.toLowerCase()).toString();
        }
        return null;
    }



    /**
     * The eight methods from here on differ from the APN one only in their namespace, so the same
     * name maps to a different id in each kind.
     */
    String getFirewallFilterReportObjectUuid(final String shownName) {
        if (null != shownName) {
            return ViwiUUIDType5.nameUUIDFromNamespaceAndString(
                    NAMESPACE_FIREWALL_FILTER_REPORTS, shownName.toLowerCase()).toString();
        }
        return null;
    }


    String getNatUpdateReportObjectUuid(final String shownName) {
        if (null != shownName) {
            return ViwiUUIDType5.nameUUIDFromNamespaceAndString(
                    NAMESPACE_NAT_UPDATE_REPORTS, shownName.toLowerCase()).toString();
        }
        return null;
    }


    String getOsLogReportObjectUuid(final String shownName) {
        if (null != shownName) {
            return ViwiUUIDType5.nameUUIDFromNamespaceAndString(
                    NAMESPACE_OS_LOG_REPORTS, shownName.toLowerCase()).toString();
        }
        return null;
    }


    String getSmackAuditReportObjectUuid(final String shownName) {
        if (null != shownName) {
            return ViwiUUIDType5.nameUUIDFromNamespaceAndString(
                    NAMESPACE_SMACK_AUDIT_REPORTS, shownName.toLowerCase()).toString();
        }
        return null;
    }


    String getSmsLogReportObjectUuid(final String shownName) {
        if (null != shownName) {
            return ViwiUUIDType5.nameUUIDFromNamespaceAndString(
                    NAMESPACE_SMS_LOG_REPORTS, shownName.toLowerCase()).toString();
        }
        return null;
    }


    String getVmProcessPerformanceReportObjectUuid(final String shownName) {
        if (null != shownName) {
            return ViwiUUIDType5.nameUUIDFromNamespaceAndString(
                    NAMESPACE_VM_PROCESS_PERFORMANCE_REPORTS, shownName.toLowerCase()).toString();
        }
        return null;
    }


    String getVmProcessReportObjectUuid(final String shownName) {
        if (null != shownName) {
            return ViwiUUIDType5.nameUUIDFromNamespaceAndString(
                    NAMESPACE_VM_PROCESS_REPORTS, shownName.toLowerCase()).toString();
        }
        return null;
    }

    String getVttlReportObjectUuid(final String shownName) {
        if (null != shownName) {
            return ViwiUUIDType5.nameUUIDFromNamespaceAndString(
                    NAMESPACE_VTTL_REPORTS, shownName.toLowerCase()).toString();
        }
        return null;
    }



    /**
     * Packs a change into a map with the keys "uuid", "changedMap" and "uri" and hands it to every
     * observer. It is public, so callers can also signal changes that did not go through any of
     * the maps here.
     */
    public void setAndNotifyChanges(final String changedUuid, final boolean resourceChanged,
                                     final String uri) {

        // A new map is built on every call, so an observer that keeps it is unaffected by later
        // notifications.
        final Map<String, Object> mMessageMap = new HashMap<>();
        mMessageMap.put("uuid", changedUuid);
        // Carries the flag from updateViwiObjectInMap: true when the uuid was already a key before
        // the write, false when the entry was newly added.
        mMessageMap.put("changedMap", resourceChanged);
        mMessageMap.put("uri", uri);
        // setChanged must come before notifyObservers, because Observable skips notification
        // unless the changed flag is set, and notifyObservers clears the flag again.
        setChanged();
        // Observers run synchronously on the calling thread, so a slow observer holds up the
        // pub/sub handler that triggered the update.
        notifyObservers(mMessageMap);
    }


    /**
     * Stores the report under uuid, replacing any earlier one, notifies observers, and returns
     * whether uuid was already present; both arguments must be non-null for the ConcurrentHashMap
     * put.
     */
    Boolean updateApnConfigurationChangeReport(final String uuid, final ApnConfigurationChangeReportObject apnConfigurationChangeReportObject) {
        return updateViwiObjectInMap(uuid, APN_CONFIGURATION_CHANGE_REPORTS_URI, apnConfigurationChangeReportObject, mApnConfigurationChangeReportMap);
    }



    Boolean updateFirewallFilterReport(final String uuid, final FirewallFilterReportObject firewallFilterReportObject) {
        return updateViwiObjectInMap(uuid, FIREWALL_FILTER_REPORTS_URI, firewallFilterReportObject, mFirewallFilterReportMap);
    }



    Boolean updateNatUpdateReport(final String uuid, final NatUpdateReportObject natUpdateReportObject) {
        return updateViwiObjectInMap(uuid, NAT_UPDATE_REPORTS_URI, natUpdateReportObject, mNatUpdateReportMap);
    }

    Boolean updateOsLogReport(final String uuid, final OsLogReportObject osLogReportObject) {
        return updateViwiObjectInMap(uuid, OS_LOG_REPORTS_URI, osLogReportObject, mOsLogReportMap);
    }



    Boolean updateSmackAuditReport(final String uuid, final SmackAuditReportObject smackAuditReportObject) {
        return updateViwiObjectInMap(uuid, SMACK_AUDIT_REPORTS_URI, smackAuditReportObject, mSmackAuditReportMap);
    }



    Boolean updateSmsLogReport(final String uuid, final SmsLogReportObject smsLogReportObject) {
        return updateViwiObjectInMap(uuid, SMS_LOG_REPORTS_URI, smsLogReportObject, mSmsLogReportMap);
    }



    Boolean updateVmProcessPerformanceReport(final String uuid, final VmProcessPerformanceReportObject vmProcessPerformanceReportObject) {
        return updateViwiObjectInMap(uuid, VM_PROCESS_PERFORMANCE_REPORTS_URI, vmProcessPerformanceReportObject, mVmProcessPerformanceReportMap);
    }


    Boolean updateVmProcessReport(final String uuid, final VmProcessReportObject vmProcessReportObject) {
        return updateViwiObjectInMap(uuid, VM_PROCESS_REPORTS_URI, vmProcessReportObject, mVmProcessReportMap);
    }



    /**
     * Last of the nine one-line wrappers; each passes its own map and resource path, so adding a
     * kind takes a new map, path, namespace, default uuid, wrapper and topic branch.
     */
    Boolean updateVttlReport(final String uuid, final VttlReportObject vttlReportObject) {
        return updateViwiObjectInMap(uuid, VTTL_REPORTS_URI, vttlReportObject, mVttlReportMap);
    }


    /**
     * Shared body of the nine update methods; the type bound lets a single body serve every report
     * class that extends ViwiObject.
     */
    private <T extends ViwiObject> Boolean updateViwiObjectInMap(final String uuid, final String uri, final T viwiObject, final Map<String, T> elementMap) {

        // containsKey runs before put, so the flag records the state before this write: for the
        // seeded id uuidVttlReports it is true, and for an id never seen before it is false.
        final boolean isNewObject = elementMap.containsKey(uuid);
        elementMap.put(uuid, viwiObject);
        Log.i(LOG_TAG, "notifying observers");
        // Notification comes after the put, so an observer that reads the map on receiving it
        // already sees the new object; the uri sent is the kind's path plus uuid, the same form
        // the constructor gives seeded entries.
        setAndNotifyChanges(uuid, isNewObject, uri + uuid);
        return isNewObject;
    }




    /**
     * Creates a MessageBroker and subscribes the single shared listener to nine topics;
     * onIDSMobileComMessage decides which topic reaches which map. The broker lives only in a
     * local variable, so this class keeps no handle to it.
     */
    public void subscribeToIDSMobileComEvents() {
        MessageBroker mMessageBroker = new MessageBroker();

        mMessageBroker.subscribe(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_APN_CONFIG_UPDATE, mMessageListener);
        mMessageBroker.subscribe(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_FIREWALL_LOG_REPORT, mMessageListener);
        mMessageBroker.subscribe(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_NAT_UPDATE, mMessageListener);
        mMessageBroker.subscribe(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_OS_LOG_REPORT, mMessageListener);
        // The topic names do not match the map names one to one: process performance feeds the VM
        // process performance map, process start/stop feeds the VM process map, and the firewall
        // log topic feeds the firewall filter map.
        mMessageBroker.subscribe(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_PROCESS_PERFORMANCE, mMessageListener);
        mMessageBroker.subscribe(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_PROCESS_START_STOP, mMessageListener);
        mMessageBroker.subscribe(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_SMACK_LOG_REPORT, mMessageListener);
        mMessageBroker.subscribe(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_SMS_LOG_REPORT, mMessageListener);
        mMessageBroker.subscribe(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_VTTL_UPDATE, mMessageListener);
    }



    /**
     * Built once per instance as a field initializer, before the constructor body runs; it only
     * forwards each message to onIDSMobileComMessage together with its topic and metadata.
     */
    private final MessageListener<Object> mMessageListener = new MessageListener<Object>() {
        @Override
        public void onMessage(PubSubTopic topic, Object message, Bundle metadata) {
            // The qualified this refers to the outer data object, not to the anonymous listener.
            ViwiServiceIdsMobileComSensorData.this.onIDSMobileComMessage(topic, message, metadata);
        }
    };


    /**
     * Routes a message by comparing the topic's toString with each subscribed topic's toString in
     * turn. The first match picks the converter, update method, default uuid, name and path for
     * one kind, and a topic that matches none is ignored. The metadata is never read, and the
     * message is passed on as its toString, which throws for a null message.
     */
    public void onIDSMobileComMessage(final PubSubTopic topic, final Object message, final Bundle metadata) {

        if (topic.toString().equals(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_APN_CONFIG_UPDATE.toString())) {
            // instance::updateApnConfigurationChangeReport binds the update to the singleton,
            // which is this same object because the constructor is private.
            handleIDSMobileComMessage(message.toString(), new ApnConfigurationChangeReportObjectJsonConverter(),
                    instance::updateApnConfigurationChangeReport, uuidApnConfigurationChangeReport,
                    DEFAULT_APN_CONFIGURATION_CHANGE_REPORT_NAME, APN_CONFIGURATION_CHANGE_REPORTS_URI);
        }
        else if (topic.toString().equals(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_FIREWALL_LOG_REPORT.toString())) {
            handleIDSMobileComMessage(message.toString(), new FirewallFilterReportObjectJsonConverter(),
                    instance::updateFirewallFilterReport, uuidFirewallFilterReport,
                    DEFAULT_FIREWALL_FILTER_REPORT_NAME, FIREWALL_FILTER_REPORTS_URI);
        }
        else if (topic.toString().equals(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_NAT_UPDATE.toString())) {
            handleIDSMobileComMessage(message.toString(), new NatUpdateReportObjectJsonConverter(),
                    instance::updateNatUpdateReport, uuidNatUpdateReport,
                    DEFAULT_NAT_UPDATE_REPORT_NAME, NAT_UPDATE_REPORTS_URI);
        }
        else if (topic.toString().equals(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_OS_LOG_REPORT.toString())) {
            handleIDSMobileComMessage(message.toString(), new OsLogReportObjectJsonConverter(),
                    instance::updateOsLogReport, uuidOsLogReports,
                    DEFAULT_OS_LOG_REPORT_NAME, OS_LOG_REPORTS_URI);
        }
        else if (topic.toString().equals(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_PROCESS_PERFORMANCE.toString())) {
            handleIDSMobileComMessage(message.toString(), new VmProcessPerformanceReportObjectJsonConverter(),
                    instance::updateVmProcessPerformanceReport, uuidVmProcessPerformanceReports,
                    DEFAULT_VM_PROCESS_PERFORMANCE_REPORT_NAME, VM_PROCESS_PERFORMANCE_REPORTS_URI);
        }
        else if (topic.toString().equals(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_PROCESS_START_STOP.toString())) {
            handleIDSMobileComMessage(message.toString(), new VmProcessReportObjectJsonConverter(),
                    instance::updateVmProcessReport, uuidVmProcessReports,
                    DEFAULT_VM_PROCESS_REPORT_NAME, VM_PROCESS_REPORTS_URI);
        }
        else if (topic.toString().equals(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_SMACK_LOG_REPORT.toString())) {
            handleIDSMobileComMessage(message.toString(), new SmackAuditReportObjectJsonConverter(),
                    instance::updateSmackAuditReport, uuidSmackAuditReports,
                    DEFAULT_SMACK_AUDIT_REPORT_NAME, SMACK_AUDIT_REPORTS_URI);
        }
        else if (topic.toString().equals(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_SMS_LOG_REPORT.toString())) {
            handleIDSMobileComMessage(message.toString(), new SmsLogReportObjectJsonConverter(),
                    instance::updateSmsLogReport, uuidSmsLogReports,
                    DEFAULT_SMS_LOG_REPORT_NAME, SMS_LOG_REPORTS_URI);
        }
        else if (topic.toString().equals(SystemPubSubTopic.IDSMaster.IDS_MOBILE_COM_VTTL_UPDATE.toString())) {
            handleIDSMobileComMessage(message.toString(), new VttlReportObjectJsonConverter(),
                    instance::updateVttlReport, uuidVttlReports,
                    DEFAULT_VTTL_REPORT_NAME, VTTL_REPORTS_URI);
        }
    }


    /**
     * Parses one JSON payload and stores it through update. T is the converter and R the report
     * type that update accepts, so the cast to R relies on every call site pairing a converter
     * with the update method of the same kind. The Boolean that update returns is discarded here.
     */
    private <T extends JsonConverter, R extends ViwiObject> void handleIDSMobileComMessage(final String message,
                                                                                           final T jsonConverter,
                                                                                           final BiFunction<String, R, Boolean> update,
                                                                                           final String uuid,
                                                                                           final String name,
                                                                                           final String uri) {

        // A null or empty string is logged at debug level and dropped without touching any map.
        if(message != null && !message.isEmpty()) {

            final Object obj = jsonConverter.fromJsonString(message);

            // Anything the converter returns that is not a ViwiObject, including null, is logged
            // as corrupted and dropped.
            if(obj instanceof ViwiObject) {
                final R viwiObject =  (R) obj;

                // A report without an id gets the kind's fixed default uuid, so every id-less
                // report of one kind overwrites the same entry, the one the constructor seeded.
                if(viwiObject.getId() == null || viwiObject.getId().isEmpty()) {
                    viwiObject.setId(uuid);
                }

                // A missing name is replaced by the kind's default name even when the report
                // brought its own id.
                if(viwiObject.getName() == null || viwiObject.getName().isEmpty()) {
                    viwiObject.setName(name);
                }

                // This runs only after the id is settled, so the appended id is never null. A
                // report that brings its own uri keeps it unchanged. For example, an OS log report
                // with no id and no uri ends up with uuidOsLogReports as its id and
                // OS_LOG_REPORTS_URI plus that uuid as its uri, the same values as the seeded
                // entry.
                if(viwiObject.getUri() == null || viwiObject.getUri().isEmpty()) {
                    viwiObject.setUri(uri + viwiObject.getId());
                }

                // The entry is keyed by the object's own id, which may come from the payload; the
                // uri sent to observers is rebuilt from the path and id regardless of the object's
                // uri.
                update.apply(viwiObject.getId(), viwiObject);
            }
            else {
                Log.e(LOG_TAG, "Received a corrupted IDS notification message for" + name);
            }
        }
        else {
            Log.d(LOG_TAG, "Received an empty IDS notification message for" + name);
        }
    }
}
