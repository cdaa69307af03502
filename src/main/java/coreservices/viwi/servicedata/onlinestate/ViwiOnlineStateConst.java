/*
 * Builds, once when the class is initialised, the fixed identifiers of the online-state service.
 * It derives UUID namespaces from ROOT_UUID plus a service id and resource id, then per-frame UUID
 * strings from those namespaces and lowercased names, along with resource path strings. Namespaces
 * for device connectivity and external DNS configuration come from the v2_0_1 OnlineState
 * description, and the others come from v1_0. Java runs static initializers in textual order, so
 * each namespace is computed before the UUID strings that use it.
 */
package coreservices.viwi.servicedata.onlinestate;

import coreservices.viwi.ViwiConsts;
import coreservices.viwi.ViwiServiceUtil;
import coreservices.viwi.ViwiUUIDType5;

import java.util.UUID;

import viwi.common.v1_0.ViwiResource;
import viwi.onlinestate.v2_0_1.OnlineState;

/**
 * This Class must contain only constants and <b>ABSOLUTELY</b> no static methods to ensure that all
 * constants are processed at loading time of the class.
 *
 */
public class ViwiOnlineStateConst {
    /*
     * define UUID namespaces
     */

    public static final UUID NAMESPACE_DEVICE_CONNECTIVITY =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID,
                    OnlineState.getInstance().getServiceId()
                            + OnlineState.Resources.RESOURCE_DEVICE_CONNECTIVITY_STATE.getResourceId());

    /**
     * The namespace input is the service id concatenated directly with the resource id, with no
     * separator, taken from the v1_0 service description.
     */
    public static final UUID NAMESPACE_MODEM_DEVICES = ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID,
            viwi.onlinestate.v1_0.OnlineState.getInstance().getServiceId()
                    + viwi.onlinestate.v1_0.OnlineState.Resources.RESOURCE_MODEM_DEVICES.getResourceId());

    /**
     * Same ROOT_UUID and v1_0 service id as the modem namespace; only the resource id differs.
     */
    public static final UUID NAMESPACE_NETWORK_PROVIDERS =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID,
                    viwi.onlinestate.v1_0.OnlineState.getInstance().getServiceId()
                            + viwi.onlinestate.v1_0.OnlineState.Resources.RESOURCE_NETWORK_PROVIDERS.getResourceId());

    public static final UUID NAMESPACE_SIM_DATA =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID,
                    viwi.onlinestate.v1_0.OnlineState.getInstance().getServiceId()
                            + viwi.onlinestate.v1_0.OnlineState.Resources.RESOURCE_SIM_DATA.getResourceId());

    /**
     * Uses the v2_0_1 service description like NAMESPACE_DEVICE_CONNECTIVITY; UUID_DNS_WIFISTA is
     * derived from this namespace rather than from NAMESPACE_DNS.
     */
    public static final UUID NAMESPACE_EXTERNAL_DNS_CONFIGURATION =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID,
                    OnlineState.getInstance().getServiceId()
                            + OnlineState.Resources.RESOURCE_EXTERNAL_DNS_CONFIGURATION.getResourceId());

    /*
     * Define Object Names used to create UUID from namespaces
     */
    /**
     * For the Frame Modem.
     */
    public static final String NAME_MODEM = "modemDevice";

    /**
     * For the Frame Network.
     */
    public static final String NAME_NETWORK = "networkProvider";

    /**
     * For the Frame SIM.
     */
    public static final String NAME_SIM = "eSIM";
    /**
     * APN1 and APN2 are each hashed under both the DNS namespace and the device connectivity
     * namespace, giving one UUID per namespace for the same name.
     */
    public static final String NAME_APN1 = "APN1";
    public static final String NAME_APN2 = "APN2";
    /**
     * Mixed case here does not reach the UUID, because every UUID_ constant lowercases its name
     * first, so WiFiSTA is hashed as wifista.
     */
    public static final String NAME_WIFISTA = "WiFiSTA";

    /*
     * URI
     */
    public static final String DEVICE_CONNECTIVITY_URI =
            ViwiServiceUtil.getResourcePath(ViwiResource.CSM_DEVICE_CONNECTIVITY_STATE);
    /**
     * Each path is resolved through ViwiServiceUtil from a ViwiResource entry at class load, so a
     * failure there would surface as a class initialisation error.
     */
    public static final String NETWORK_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_NETWORK_PROVIDER);
    public static final String MODEM_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_MODEM_DEVICE);
    public static final String SIM_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_SIM_DATA);
    public static final String DNS_URI = ViwiServiceUtil.getResourcePath(ViwiResource.CSM_DNS_CONFIGURATION);
    public static final String EXTERNAL_DNS_CONFIGURATION_URI =
            ViwiServiceUtil.getResourcePath(ViwiResource.CSM_EXTERNAL_DNS_CONFIGURATION);

    /**
     * Namespace to generate DNS configurations UUID.
     */
    public static final UUID NAMESPACE_DNS = ViwiUUIDType5.nameUUIDFromNamespaceAndString(ViwiConsts.ROOT_UUID,
            viwi.onlinestate.v1_0.OnlineState.getInstance().getServiceId()
                    + viwi.onlinestate.v1_0.OnlineState.Resources.RESOURCE_DNS_CONFIGURATION.getResourceId());

    /* Define the UUIDs for each Frame needed */

    public static final String UUID_DNS_APN1 =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_DNS, NAME_APN1.toLowerCase()).toString();
    /**
     * NAMESPACE_DNS must stay declared above this line, because a static initializer that refers
     * by simple name to a field declared later does not compile.
     */
    public static final String UUID_DNS_APN2 =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_DNS, NAME_APN2.toLowerCase()).toString();
    public static final String UUID_DNS_WIFISTA = ViwiUUIDType5
            .nameUUIDFromNamespaceAndString(NAMESPACE_EXTERNAL_DNS_CONFIGURATION, NAME_WIFISTA.toLowerCase()).toString();
    /**
     * Example: NAME_MODEM lowercases to modemdevice, which is combined with
     * NAMESPACE_MODEM_DEVICES, and the resulting UUID is kept as its string form.
     */
    public static final String UUID_MODEM =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_MODEM_DEVICES, NAME_MODEM.toLowerCase()).toString();
    /**
     * The name eSIM is hashed as esim under the SIM data namespace.
     */
    public static final String UUID_SIMDATA =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_SIM_DATA, NAME_SIM.toLowerCase()).toString();
    public static final String UUID_DEVICE_CONNECTIVITY_APN1 =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_DEVICE_CONNECTIVITY, NAME_APN1.toLowerCase())
                    .toString();
    public static final String UUID_DEVICE_CONNECTIVITY_APN2 =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_DEVICE_CONNECTIVITY, NAME_APN2.toLowerCase())
                    .toString();
    /**
     * WiFiSTA appears under device connectivity as well as external DNS configuration, yielding a
     * separate id in each namespace.
     */
    public static final String UUID_DEVICE_CONNECTIVITY_WIFISTA =
            ViwiUUIDType5.nameUUIDFromNamespaceAndString(NAMESPACE_DEVICE_CONNECTIVITY, NAME_WIFISTA.toLowerCase())
                    .toString();
    /**
     * A single fixed network provider id.
     */
    public static final String UUID_NETWORK = ViwiUUIDType5
            .nameUUIDFromNamespaceAndString(NAMESPACE_NETWORK_PROVIDERS, NAME_NETWORK.toLowerCase()).toString();

}
