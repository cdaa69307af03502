package coreservices.viwi.servicedata.onlinestate.repository;

import coreservices.viwi.ViwiUUIDType5;
import coreservices.viwi.servicedata.onlinestate.ViwiOnlineStateConst;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import viwi.onlinestate.v1_0.models.DnsConfigurationObject;

/**
 * Repository used to VIWI Dns resources
 */
public class ViwiDnsConfigurationRepository {
    // Map to store the VIWI Dns  example
    private final Map<String, DnsConfigurationObject>  mDnsConfigurationMap = new ConcurrentHashMap<>();

    /**
     *   Retrieve an instance of the APN1 DNS example
     *
     * @return an instance of the APN1 DNS
     */
    public DnsConfigurationObject getDefaultApn1DnsConfigurationObject() {
        // Builds a new object on every call and does not store it, so callers must put it into the
        // map themselves before get can find it.
        DnsConfigurationObject dnsApn1 = new DnsConfigurationObject();
        dnsApn1.setId(ViwiOnlineStateConst.UUID_DNS_APN1);
        dnsApn1.setName("APN1");
        // The URI is the DNS base URI with the id appended, so the id has to be set first for the
        // URI to end in that id.
        dnsApn1.setUri(ViwiOnlineStateConst.DNS_URI + dnsApn1.getId());
        return dnsApn1;
    }
    /**
     *   Retrieve an instance of the APN2 DNS example
     *
     * @return an instance of the APN2 DNS
     */
    public DnsConfigurationObject getDefaultApn2DnsConfigurationObject() {
        DnsConfigurationObject dnsApn2 = new DnsConfigurationObject();
        dnsApn2.setId(ViwiOnlineStateConst.UUID_DNS_APN2);
        dnsApn2.setName("APN2");
        dnsApn2.setUri(ViwiOnlineStateConst.DNS_URI + dnsApn2.getId());
        return dnsApn2;
    }

    /**
     *   Insert a DnsConfigurationObject into the DnsConfigurationObject map.
     *
     * @param id to insert
     * @param dnsConfigurationObject to insert
     * @return the previous value associated with key, or null if there was no mapping for key.
     *         (A null return can also indicate that the map previously associated null with key,
     *         if the implementation supports null values.)
     */
    public DnsConfigurationObject put(String id, DnsConfigurationObject dnsConfigurationObject){
        // ConcurrentHashMap throws NullPointerException for a null id or a null object, so a null
        // return here only means the id had no previous mapping.
        return mDnsConfigurationMap.put(id,dnsConfigurationObject);
    }

    /**
     *   Returns the value to which the specified key is mapped, or null if this map contains no mapping for the key.
     *
     * @param id  to retrieve
     * @return the value to which the specified key is mapped, or null
     * if this map contains no mapping for the key
     */
    public DnsConfigurationObject get(String id){
        // A null id also throws NullPointerException here, since ConcurrentHashMap does not accept
        // null keys on lookup.
        return mDnsConfigurationMap.get(id);
    }

    /**
     *   Returns an iterator over elements map
     *
     * @return an iterator over elements map
     */
    public Iterator getIterator(){
        // Entries are Map.Entry<String, DnsConfigurationObject>; the iterator is weakly
        // consistent, so it never throws ConcurrentModificationException while other threads put
        // or remove.
        return mDnsConfigurationMap.entrySet().iterator();
    }

    /**
     *   Retrieve a DnsConfigurationObject by identifying the uuid stored into repository using the shownName parameter
     *
     * @param shownName of the DnsConfiguration to search for
     * @return the uuid associated to Dns configuration, or null if not found.
     */
    public String getDnsConfigurationsUuid(String shownName) {
        if ( null != shownName) {
            // The name is lower-cased first, so "APN1" and "apn1" give the same uuid; this only
            // derives the uuid and never reads the map.
            UUID uuid = ViwiUUIDType5.nameUUIDFromNamespaceAndString( ViwiOnlineStateConst.NAMESPACE_DNS , shownName.toLowerCase());
            return uuid.toString();
        }
        return null;
    }

    /**
     *  Remove the DnsConfigurationObject associated to the uuid given
     *
     * @param uuid of the DnsConfigurationObject to search for
     * @return the previous value associated with key, or null if there was no mapping for key.
     *         (A null return can also indicate that the map previously associated null with key,
     *         if the implementation supports null values.)
     */
    public DnsConfigurationObject remove(String uuid){
        return mDnsConfigurationMap.remove(uuid);
    }

    /**
     * Retrieve all the DnsConfigurationObjects information contained into repository
     *
     * @return  Returns a map the DnsConfigurationObjects
     *
     */
    public Map<String, DnsConfigurationObject> getDnsConfigurationsObjectMap(){
        // This is the backing map itself, not a copy, so any change made through it changes the
        // repository.
        return mDnsConfigurationMap;
    }
}
