package coreservices.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import mitetec.os.Environment;
import mitetec.util.Log;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * Maps the pub/sub ids of ATC backend messages to their JSON message type and JSON converter class, read from
 * AtcPubSubIdMappings.json in the config directory:
 * {"&lt;pubSubId&gt;": {"type": "&lt;json message type&gt;", "converter": "&lt;JsonConverter class name&gt;"}, ...}.
 */
public class AtcPubSubIdMappings {
    private static final String LOG_TAG = "AtcPubSubIdMappings";
    private static final String MAPPINGS_FILE = "AtcPubSubIdMappings.json";

    private static AtcPubSubIdMappings sInstance;

    private final Map<String, String> mMsgTypes = new HashMap<>();
    private final Map<String, Class> mConverterClasses = new HashMap<>();

    private AtcPubSubIdMappings() {
        File file = new File(Environment.getConfigDirectory(), MAPPINGS_FILE);
        try {
            Map<String, Object> mappings = (Map<String, Object>) JSON.parse(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Map.Entry<String, Object> entry : mappings.entrySet()) {
                Map<String, Object> mapping = (Map<String, Object>) entry.getValue();
                mMsgTypes.put(entry.getKey(), (String) mapping.get("type"));
                String converter = (String) mapping.get("converter");
                if (converter != null) {
                    try {
                        mConverterClasses.put(entry.getKey(), Class.forName(converter));
                    } catch (ClassNotFoundException e) {
                        Log.e(LOG_TAG, "Unknown JSON converter " + converter + " for " + entry.getKey());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not read " + file, e);
        }
    }

    public static synchronized AtcPubSubIdMappings getInstance() {
        if (sInstance == null) {
            sInstance = new AtcPubSubIdMappings();
        }
        return sInstance;
    }

    /**
     * @return the JSON converter class for the pub/sub id, or null if there is none
     */
    public Class getJsonConverterClass(String pubSubId) {
        return mConverterClasses.get(pubSubId);
    }

    /**
     * @return the JSON message type ("type" field) for the pub/sub id, or null if there is none
     */
    public String getJsonMsgType(String pubSubId) {
        return mMsgTypes.get(pubSubId);
    }
}
