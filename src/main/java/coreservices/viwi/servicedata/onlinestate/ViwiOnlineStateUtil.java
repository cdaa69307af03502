package coreservices.viwi.servicedata.onlinestate;

import coreservices.util.JsonConverter;
import coreservices.viwi.ViwiRequestResultHandler;
import coreservices.viwi.ViwiServiceUtil;
import coreservices.viwi.servicedata.onlinestate.data.ViwiServiceOnlineStateDataBase;

import java.util.Map;

import viwi.common.v1_0.models.ViwiObject;
import viwi.onlinestate.v1_0.jsonconverter.DnsConfigurationObjectJsonConverter;
import viwi.onlinestate.v1_0.jsonconverter.NetworkProviderObjectJsonConverter;
import viwi.onlinestate.v1_0.models.ModemDeviceObject;
import viwi.onlinestate.v1_0.models.NetworkProviderObject;

    /**
     * Static helpers for preparing modem objects and parsing request payloads.
     */
    public class ViwiOnlineStateUtil {


        /**
         * Expand the Properties of a given modemObject. The filter parameter can contain a number giving the depth of
         * expansion or the name of a property to set to be expanded.
         *
         * @param modemObject to expand.
         * @param expandFilter contain number or property name
         * @return the expanded object.
         */
        public static ModemDeviceObject getExpandedModemDeviceObject(
                final ModemDeviceObject modemObject, final String expandFilter,
                final ViwiServiceOnlineStateDataBase serviceOnlineStateData,
                final ViwiServiceUtil viwiServiceUtil,
                final DnsConfigurationObjectJsonConverter dnsConfigurationObjectJsonConverter,
                final NetworkProviderObjectJsonConverter networkProviderObjectJsonConverter
        ) {
            int expandFilterNumber = 0;
            String expandFilterProperty = "";

            // A null modem returns null before the filter is parsed.
            if (null == modemObject) {
                return null;
            }

            /*
             * Parse the expandFilter find out if it is a number or a property name
             */
            if (null != expandFilter && !expandFilter.isEmpty()) {
                // Only a single-character digit is treated as a depth, so depth is limited to
                // 0..9. A value such as "10" or "2a" is taken as a property name. A null or empty
                // filter leaves depth 0 and property "".
                if (Character.isDigit(expandFilter.charAt(0)) && expandFilter.length() == 1) {
                    expandFilterNumber = Character.getNumericValue(expandFilter.charAt(0));
                } else {
                    expandFilterProperty = expandFilter;
                }
            }

            /*
             * Expand DNSConfiguration when set
             */
            if (null != modemObject.getDnsConfiguration()) {
                Object[] dnsArray;
                // Naming "dnsConfiguration" always expands one level. Any other property name
                // leaves the depth at 0.
                if (expandFilterProperty.contentEquals("dnsConfiguration")) {
                    // expand the dns connections array by one level
                    dnsArray = viwiServiceUtil.getExpandedViwiObjects(1, dnsConfigurationObjectJsonConverter, modemObject.getDnsConfiguration(),
                            serviceOnlineStateData.getDnsConfigurationsObjectMap());
                } else {
                    // expand the dns connections array by the requested depth
                    dnsArray = viwiServiceUtil.getExpandedViwiObjects(expandFilterNumber, dnsConfigurationObjectJsonConverter,
                            modemObject.getDnsConfiguration(), serviceOnlineStateData.getDnsConfigurationsObjectMap());
                }
                // The modem object is changed in place, and the same instance is returned.
                modemObject.setDnsConfiguration(dnsArray);
            }

            /*
             * Expand NetworkProvider when set
             */
            if (null != modemObject.getNetworkProvider()) {
                // The provider is always looked up by the fixed UUID_NETWORK key, whatever the
                // modem currently references. With no map entry, the modem's networkProvider value
                // is left unchanged.
                NetworkProviderObject networkProviderObject =
                        (NetworkProviderObject) serviceOnlineStateData.getNetworkProviderMap().get(ViwiOnlineStateConst.UUID_NETWORK);
                if (null != networkProviderObject) {
                    Map<String, Object> networkJasonMap;
                    // Any depth of 1 or more, or the property "networkProvider", gives the full
                    // object. Otherwise only id, name and uri are copied into a new object, which
                    // leaves the stored provider unaltered.
                    if (expandFilterNumber > 0 || expandFilterProperty.contentEquals("networkProvider")) {
                        // expand network
                        networkJasonMap = networkProviderObjectJsonConverter.toJsonMap(networkProviderObject);
                    } else {
                        // only set the self link but do not expand
                        NetworkProviderObject newNetworkViwiObject = new NetworkProviderObject();
                        newNetworkViwiObject.setId(networkProviderObject.getId());
                        newNetworkViwiObject.setName(networkProviderObject.getName());
                        newNetworkViwiObject.setUri(networkProviderObject.getUri());
                        networkJasonMap = networkProviderObjectJsonConverter.toJsonMap(newNetworkViwiObject);
                    }
                    modemObject.setNetworkProvider(networkJasonMap);
                }
            }

            return modemObject;
        }


        /**
         * Convert the payload String into a ViwiObject.
         *
         * @return may return null if something is wrong with the payload.
         */
        public static ViwiObject convertPayloadToViwiObject(final Object jsonPayload,
                                                                  final JsonConverter jsonConverter,
                                                                  final ViwiServiceUtil viwiServiceUtil,
                                                                  final ViwiRequestResultHandler requestResultHandler) {

            // A null jsonPayload throws NullPointerException at toString(). A null conversion
            // result is reported as a 400 on the handler and still returned, so callers must check
            // for null.
            ViwiObject convertedViwiObject = (ViwiObject) jsonConverter.fromJsonString(jsonPayload.toString());
            if (null == convertedViwiObject) {
                viwiServiceUtil.setResponseErrorMessage(400,
                        "Bad JSON Payload: Error in JSON format", requestResultHandler);
            }
            return convertedViwiObject;
        }

}
