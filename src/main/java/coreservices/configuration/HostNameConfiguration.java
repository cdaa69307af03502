/*
 * Keeps an in-memory whitelist of host names, each tied to the consumer IDs that requested it, and
 * mirrors the host names into Whitelist.json. URLs are reduced by
 * retrieveHostNameWithOptionalPortFromUrl to an IPv4 address, a bracketed IPv6 address, optionally
 * with port, or otherwise the host reported by java.net.URI. Adding an unknown host, or deleting a
 * host's last ID, starts a new thread that rewrites the whole file through the synchronized
 * writeToJSON; adding an ID to a known host changes memory only. clearWhitelist empties the map
 * and rewrites the file on the caller's thread.
 */
package coreservices.configuration;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mitetec.os.Environment;
import mitetec.util.Log;

import org.eclipse.jetty.util.ajax.JSON;

class HostNameConfiguration {

    private static final String LOG_TAG = "HostNameConfiguration";
    /**
     * The file sits in the platform data directory and writeToJSON reaches it only through
     * getJsonFile, so a subclass can redirect writes by overriding that method.
     */
    private static final File SERVICE_CONFIGURATION_WHITELIST_HOSTNAME_FILE = new File(Environment.getDataDirectory(),
            "Whitelist.json");
    /**
     * Zero to four hex digits per block, so the empty block left by splitting '::' also matches,
     * e.g. '[fe80::1]' gives 'fe80', '' and '1'.
     */
    private static final Pattern IPV6_SINGLE_BLOCK_PATTERN = Pattern.compile("[0-9a-fA-F]{0,4}");
    /**
     * Each writer thread appends _1, _2 or _3 to this name, telling which method started it.
     */
    private static final String WRITE_TO_JSON_THREAD_NAME = "JsonWriterThread";
   
    // Whitelisted host names mapped to their entries with the associated consumer IDs
    private final Map<String, HostNameData> mHostNameData = new ConcurrentHashMap<>();

    // Wrapper class for whitelist entry consisting of hostname and list of associated consumers
    class HostNameData {
        // Host name extracted from the url, optionally with port
        private final String mHostName;
        // List of consumer IDs - one hostname may be relevant for multiple consumers
        private final List<String> mId = new ArrayList<>();

        /**
         * The first ID is stored without a null check; addHostName and addHostNameWithPort only
         * create an entry after checking that id is not null.
         */
        public HostNameData(String hostname, String id) {
            mHostName = hostname;
            mId.add(id);
        }

        public String getHostName() {
            return mHostName;
        }

        /**
         * Returns the live list, not a copy; deleteHostName depends on that to see an entry become
         * empty after removeId.
         */
        public List<String> getId() {
            return mId;
        }

        /**
         * Null and already present IDs are skipped, so each ID appears at most once per host.
         */
        public void addId(String id) {
            if (null != id && !mId.contains(id)) {
                mId.add(id);
            }
        }

        /**
         * Returns true only when a non-null ID was present and has been removed.
         */
        public boolean removeId(String id) {
            if (null != id && mId.contains(id)) {
                return mId.remove(id);
            }
            return false;
        }
    }

    /**
     * The view rejects put and remove but reflects later changes to the map, and its HostNameData
     * values can still change through addId and removeId.
     */
    public Map<String, HostNameData> getWhitelistMap() {
        return Collections.unmodifiableMap(mHostNameData);
    }

    public void addHostName(String url, String id) {
        boolean isChanged = false;
        String hostname = retrieveHostNameWithOptionalPortFromUrl(url, false);
        if (null != hostname && null != id) {
            // A known host only gains the ID; the file holds host names alone, so nothing needs
            // rewriting and isChanged stays false.
            if (mHostNameData.containsKey(hostname)) {
                mHostNameData.get(hostname)
                        .addId(id);
            } else {
                mHostNameData.put(hostname, new HostNameData(hostname, id));
                isChanged = true;
                Log.d(LOG_TAG, "MSG BE WHITELIST: add host: " + hostname);
            }
        } else {
            Log.e(LOG_TAG, "Invalid Parameters : Null Passed in parameters");
        }
        if (isChanged) {
            // The write runs on its own thread so the caller does not wait on file I/O;
            // writeToJSON being synchronized keeps overlapping writers from interleaving.
            Thread tWriteThread = new Thread(() -> writeToJSON(), WRITE_TO_JSON_THREAD_NAME + "_1");
            tWriteThread.start();
        }
    }

    // Adds a whitelist entry that keeps the port of an IP address
    public void addHostNameWithPort(String url, String id) {
        boolean isChanged = false;
        String hostname = retrieveHostNameWithOptionalPortFromUrl(url, true);
        if (null != hostname && null != id) {
            if (mHostNameData.containsKey(hostname)) {
                mHostNameData.get(hostname)
                        .addId(id);
            } else {
                mHostNameData.put(hostname, new HostNameData(hostname, id));
                isChanged = true;
                Log.d(LOG_TAG, "MSG BE WHITELIST: add host: " + hostname);
            }
        } else {
            Log.e(LOG_TAG, "Invalid Parameters : Null Passed in parameters");
        }
        if (isChanged) {
            Thread tWriteThread = new Thread(() -> writeToJSON(), WRITE_TO_JSON_THREAD_NAME + "_2");
            tWriteThread.start();
        }
    }

    /**
     * Removes the ID from every host, collects the hosts left with no IDs, then removes those in a
     * second pass; the file is rewritten only if at least one host disappeared, and a null id does
     * nothing.
     */
    public void deleteHostName(String id) {
        boolean isChanged = false;
        if (null != id) {
            List<HostNameData> mHostNameTobeDeleted = new ArrayList<>();
            for (HostNameData hn : mHostNameData.values()) {
                hn.removeId(id);
                if (hn.getId()
                        .isEmpty()) {
                    mHostNameTobeDeleted.add(hn);
                }
            }
            for (HostNameData hnObj : mHostNameTobeDeleted) {
                isChanged = true;
                mHostNameData.remove(hnObj.getHostName());
                Log.d(LOG_TAG, "MSG BE WHITELIST: remove host: " + hnObj.getHostName());
            }
            if (isChanged) {
                Thread tWriteThread = new Thread(() -> writeToJSON(), WRITE_TO_JSON_THREAD_NAME + "_3");
                tWriteThread.start();
            }
        }
    }

    public String retrieveHostNameWithOptionalPortFromUrl(String url, boolean withPort) {
        String ipAddressValidated = url;
        if (url.contains("://")) {
            ipAddressValidated = url.substring(url.indexOf("://") + 3);
        }
        if (ipAddressValidated.contains("/")) {
            ipAddressValidated = ipAddressValidated.substring(0, ipAddressValidated.indexOf("/"));
        }
        String port = "";
        if (ipAddressValidated.startsWith("[")) {
            if (ipAddressValidated.contains("]:")) {
                port = ipAddressValidated.substring(ipAddressValidated.lastIndexOf("]:") + 2);
            }
            ipAddressValidated = ipAddressValidated.substring(ipAddressValidated.indexOf("["));
            // Without a ']' lastIndexOf gives -1, the substring is empty, both address checks fail
            // and the url goes to retrieveHostName.
            ipAddressValidated = ipAddressValidated.substring(0, ipAddressValidated.lastIndexOf("]") + 1);
        } else {
            if (ipAddressValidated.contains(":")) {
                port = ipAddressValidated.substring(ipAddressValidated.lastIndexOf(":") + 1);
                ipAddressValidated = ipAddressValidated.substring(0, ipAddressValidated.lastIndexOf(":"));
            }
        }
        // An IP literal with an unparseable or negative port falls back to retrieveHostName on the
        // original url rather than returning the address alone.
        if (isValidIpv4Address(ipAddressValidated)) {
            if ((withPort) && (!port.isEmpty())) {
                if (validatePort(port)) {
                    return ipAddressValidated + ":" + port;
                } else {
                    return retrieveHostName(url);
                }
            } else {
                return ipAddressValidated;
            }
        } else {
            if (isValidIpv6Address(ipAddressValidated)) {
                if ((withPort) && (!port.isEmpty())) {
                    if (validatePort(port)) {
                        return ipAddressValidated + ":" + port;
                    } else {
                        return retrieveHostName(url);
                    }
                } else {
                    return ipAddressValidated;
                }
            } else {
                // Anything that is not an IP literal, such as a DNS name, is resolved by
                // java.net.URI from the untouched url.
                return retrieveHostName(url);
            }
        }
    }

    /**
     * Accepts any string parsing to an int from 0 to Integer.MAX_VALUE; '-1' and 'abc' return
     * false.
     */
    private boolean validatePort(String port) {
        try {
            int portInt = Integer.parseInt(port);
            if (0 <= portInt) {
                return true;
            }
            return false;
        }
        catch (NumberFormatException ex) { return false; }
    }

    protected boolean isValidIpv4Address(String ipAddress) {
        String[] ipOctets = ipAddress.split("\\.");
        if (ipOctets.length != 4 || ipOctets[0].equals("0")) {
            return false;
        }
        for (String ipOctet : ipOctets) {
            if (ipOctet.length() >= 4) {
                return false;
            }
            try {
                int tIpOctet = Integer.parseInt(ipOctet);
                if (tIpOctet < 0 || tIpOctet > 255) return false;
            }
            catch (NumberFormatException ex) { return false; }
        }
        return true;
    }

    /**
     * Only bracketed forms qualify; brackets are removed and each colon-separated block must match
     * IPV6_SINGLE_BLOCK_PATTERN, so '[fe80::1]' passes and bare 'fe80::1' fails.
     */
    protected boolean isValidIpv6Address(String ipAddress) {
        if (ipAddress.startsWith("[") && ipAddress.endsWith("]")) {
            String ipAddressWithoutBrackets = ipAddress.substring(1, ipAddress.length() - 1);
            String[] ipv6Blocks = ipAddressWithoutBrackets.split(":");
            for (String ipv6Block : ipv6Blocks) {
                Matcher matcher = IPV6_SINGLE_BLOCK_PATTERN.matcher(ipv6Block);
                if (!matcher.matches()) return false;
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns null for a null or empty url, for one java.net.URI cannot parse, and for one without
     * an authority part, such as 'example.com' with no scheme, where getHost is null.
     */
    protected String retrieveHostName(String url) {
        String hostname = null;
        if (url != null && !url.isEmpty()) {
            try {
                URI uri = new URI(url);
                hostname = uri.getHost();
            } catch (URISyntaxException e) {
                Log.e(LOG_TAG, "Wrong URL: " + e.getMessage());
            }
        } else {
            Log.e(LOG_TAG, "HostName Null or Empty");
        }
        return hostname;
    }

    // Writes the whitelisted host names as a JSON array to the whitelist file
    private synchronized void writeToJSON() {
        String mJsonStr;
        // Append is false, so each call replaces the whole file with the current host names, and
        // try-with-resources closes the writer even when writing fails.
        try (FileWriter fileWriter = new FileWriter(getJsonFile(), false)) {
            List<String> tempList = new ArrayList<>();
            // ConcurrentHashMap iteration is weakly consistent, so hosts added during the loop may
            // or may not appear, and order follows the map rather than insertion.
            for (HostNameData hnd : mHostNameData.values()) {
                tempList.add(hnd.getHostName());
            }
            mJsonStr = JSON.toString(tempList);
            fileWriter.write(mJsonStr);
            Log.d(LOG_TAG, "MSG BE WHITELIST: " + mJsonStr);
        } catch (IOException ex) {
            // The IOException is only logged, so the file can differ from the in-memory whitelist
            // until the next successful write.
            Log.e(LOG_TAG, "Could not write Whitelist.json file" + ex);
        }
    }

    /**
     * Unlike the other mutators, this writes on the caller's thread and returns only after the
     * file has been rewritten with an empty list.
     */
    public void clearWhitelist() {
        mHostNameData.clear();
        writeToJSON();
    }

    protected File getJsonFile() {
        return SERVICE_CONFIGURATION_WHITELIST_HOSTNAME_FILE;
    }
}
