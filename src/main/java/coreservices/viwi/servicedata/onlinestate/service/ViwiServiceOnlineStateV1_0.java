package coreservices.viwi.servicedata.onlinestate.service;

import coreservices.viwi.ViwiRequestResultHandler;
import coreservices.viwi.servicedata.onlinestate.data.ViwiServiceOnlineStateDataBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import viwi.onlinestate.v1_0.models.DnsConfigurationObject;

/**
 *  Implementation for Online State service version 1.0.
 */
public class ViwiServiceOnlineStateV1_0 extends ViwiServiceOnlineStateBase {

    /**
     * Version 1.0 supplies only the DNS configuration GET; every other request uses the base class
     * handling.
     */
    public ViwiServiceOnlineStateV1_0(ViwiServiceOnlineStateDataBase viwiServiceOnlineStateData) {
        // V1.0: Call super constructor
        super(viwiServiceOnlineStateData);
    }

    //------------------------------------ V1.0 ------------------------------------
    //    DNSConfiguration
    //------------------------------------------------------------------------------
    /**
     *  Retrieve service data from DnsConfiguration resource into ServiceResultHandler <br/>
     *
     *  If element (uuid of the DnsConfiguration resource entry to get) is null or empty, the all resource list
     *  of data is delivered into returned object ( A collection of  DnsConfiguration objects ).
     *
     * @param element
     *          uuid of the resource (DnsConfiguration) to get, can be null or empty.
     *
     * @param requestResultHandler
     *          ViwiRequestResultHandler to return data retrieved or otherwise used to return request succeed or failed.
     *
     */
    @Override
    public void doGet_DnsConfiguration(String element, ViwiRequestResultHandler requestResultHandler) {

        // Check if a particular DnsConfiguration resource is requested or the full list
        if ((null != element) && !element.isEmpty() ) {
            // Retrieve the object DnsConfigurationObject requested
            DnsConfigurationObject dnsConfigurationObjectGet = mServiceOnlineStateData.getDnsConfigurationsObjectMap().get(element);

            // DnsConfiguration resource available (not WiFiSTA)?
            if ( null != dnsConfigurationObjectGet && ! dnsConfigurationObjectGet.getName().equalsIgnoreCase("WiFiSTA")) {
                // WiFiSTA entries are hidden in this version, matched ignoring case, and asking
                // for one gives the same 404 as an unknown uuid. getName() is dereferenced, so
                // every stored object needs a non-null name.
                requestResultHandler.set( dnsConfigurationObjectGet ); // set the response content
            }
            else {
                // Service content error
                mViwiServiceUtil.setResponseErrorMessage(404,"Element (UUID) not found", requestResultHandler);
            }
        }
        else {
            // Build up a list of DnsConfiguration objects to be returned
            List<DnsConfigurationObject> dnsConfigurationObjectList = new ArrayList<>();
            Iterator iterator = mServiceOnlineStateData.getDnsConfigurationsObjectMap().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry pairs = (Map.Entry)iterator.next();
                DnsConfigurationObject dnsConfigurationObjectGetList = (DnsConfigurationObject)pairs.getValue();

                if( null != dnsConfigurationObjectGetList  && ! dnsConfigurationObjectGetList.getName().equalsIgnoreCase("WiFiSTA")){
                    // The list follows the same rule, leaving WiFiSTA entries out of the returned
                    // collection.
                    dnsConfigurationObjectList.add(dnsConfigurationObjectGetList);
                }
                else {
                    mViwiServiceUtil.setResponseErrorMessage(404,"Element (UUID) not found", requestResultHandler);
                }
            }
            requestResultHandler.set(dnsConfigurationObjectList ); // set the response content
        }
    }
}
