// Part of the backend stand-in (standins.Backend): the MBB online key-value store (onlinekvs_v1) that
// coreservices.keyvaluestore.KvsMbbManager calls. The backend keeps each user's keys: an update stores the value of the
// request's key for the request's user; a get answers the stored value (404 for a key the user does not have); the
// last updated keys of a user are the keys the backend holds for him. What the user's other devices store is set
// with put; update (or the standard-input line "backend kvs <user id> <key name> <value>") also tells the unit, as the
// backend does, with a keyUpdatedJob over MQTT.
package standins.backend;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseCollectionType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseType;
import domain.backend.mbb.v1.models.keyvaluestore.kvsgetkeyresponse.KvsGetKeyResponse;
import domain.backend.mbb.v1.models.keyvaluestore.kvsgetkeyresponse.KvsGetKeyResponseType;
import domain.backend.mbb.v1.models.keyvaluestore.kvsgetlastupdatedkeysresponse.KvsGetLastUpdatedKeysResponse;
import domain.backend.mbb.v1.models.keyvaluestore.kvsgetlastupdatedkeysresponse.KvsGetLastUpdatedKeysResponseType;

import domain.backend.mbb.v1.models.onlinekvs_v1.proto.OnlinekvsV1KeyUpdatedJobV1M0B0.keyUpdatedJob;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.paho.client.mqttv3.MqttException;

import standins.Backend;
import standins.MqttBackend;
import standins.VehiclePeer;

public final class KvsAnswers {

    /** user id -> (key name -> value) */
    private static final Map<String, Map<String, String>> sStore = new ConcurrentHashMap<>();
    private static final AtomicLong sJobIds = new AtomicLong();

    private KvsAnswers() {
    }

    public static void install() {
        Backend.handle("KvsUpdateKeyRequest", request -> {
            Object update = Models.get(request.getModel(), "kvsUpdateKeyRequest");
            put((String) Models.get(update, "userId"), (String) Models.get(update, "keyName"),
                    (String) Models.get(update, "value"));
            return Backend.Reply.status(200);
        });
        Backend.handle("KvsGetKeyRequest", request -> {
            Object get = Models.get(request.getModel(), "kvsGetKeyRequest");
            String userId = (String) Models.get(get, "userId");
            String keyName = (String) Models.get(get, "keyName");
            String value = get(userId, keyName);
            if (value == null) {
                return Backend.Reply.status(404);
            }
            KvsGetKeyResponseType key = Models.create(KvsGetKeyResponseType.class);
            Models.set(key, "userId", userId);
            Models.set(key, "keyName", keyName);
            Models.set(key, "value", value);
            return Backend.Reply.model(request, Models.set(Models.create(KvsGetKeyResponse.class), "kvsGetKeyResponse", key));
        });
        Backend.handle("KvsGetLastUpdatedKeysRequest", request -> {
            String userId = (String) Models.get(Models.get(request.getModel(), "kvsGetLastUpdatedKeysRequest"), "userId");
            KvsGetLastUpdatedKeysResponseType keys = Models.create(KvsGetLastUpdatedKeysResponseType.class);
            Models.set(keys, "userId", userId);
            keys.getLastUpdatedKey().addAll(sStore.getOrDefault(userId, new ConcurrentHashMap<>()).keySet());
            return Backend.Reply.model(request,
                    Models.set(Models.create(KvsGetLastUpdatedKeysResponse.class), "kvsGetLastUpdatedKeysResponse", keys));
        });
        VehiclePeer.command("backend kvs", words -> update(words[0], words[1], words[2]));
    }

    /** Stores the value of a user's key from another of his devices and tells the unit by a keyUpdatedJob. */
    public static void update(String userId, String keyName, String value) throws MqttException {
        put(userId, keyName, value);
        InstalledBaseCollectionType installedBases = ConfigurationAnswers.getInstalledBase();
        for (InstalledBaseType installedBase : (installedBases != null) ? installedBases.getInstalledBase()
                : new ArrayList<InstalledBaseType>()) {
            // the job's topic in the service list of the unit (ConfigurationAnswers)
            MqttBackend.start().publish(installedBase.getId() + "/onlinekvs_v1/keyUpdatedJob",
                    keyUpdatedJob.newBuilder().setUserId(userId).build(), sJobIds.incrementAndGet());
        }
    }

    /** Stores the value of a user's key (as an update from any of his devices does). */
    public static void put(String userId, String keyName, String value) {
        sStore.computeIfAbsent(userId, user -> new ConcurrentHashMap<>()).put(keyName, value);
    }

    public static String get(String userId, String keyName) {
        return sStore.getOrDefault(userId, new ConcurrentHashMap<>()).get(keyName);
    }
}
