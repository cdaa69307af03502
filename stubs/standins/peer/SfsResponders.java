// Stand-in for the secure file storage of the system ECU's authentication daemon (AUTHD_SFS_* on the
// AuthenticationDaemon channel), as SecureFileStorageService talks to it: it seals the data it is given under its id
// (with and without replay protection kept apart) for as long as the peer runs, and unseals it again; an id that was
// never sealed is answered with status 1 and no data.
package standins.peer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standins.VehiclePeer;

public final class SfsResponders {

    private static final int STATUS_OK = 0;
    private static final int STATUS_NOT_FOUND = 1;

    private static final Map<Long, byte[]> sProtected = new ConcurrentHashMap<>();
    private static final Map<Long, byte[]> sUnprotected = new ConcurrentHashMap<>();

    private SfsResponders() {
    }

    public static void install() {
        seal("AUTHD_SFS_SEAL_LARGE_DATA_REQ", "AUTHD_SFS_SEAL_LARGE_DATA_RESP", sProtected);
        seal("AUTHD_SFS_SEAL_WITHOUT_REPLAY_PROTECTION_REQ", "AUTHD_SFS_SEAL_WITHOUT_REPLAY_PROTECTION_RESP", sUnprotected);
        unseal("AUTHD_SFS_UNSEAL_LARGE_DATA_REQ", "AUTHD_SFS_UNSEAL_LARGE_DATA_RESP", sProtected);
        unseal("AUTHD_SFS_UNSEAL_WITHOUT_REPLAY_PROTECTION_REQ", "AUTHD_SFS_UNSEAL_WITHOUT_REPLAY_PROTECTION_RESP",
                sUnprotected);
    }

    private static void seal(String request, final String response, final Map<Long, byte[]> store) {
        VehiclePeer.respond(request, (id, model) -> {
            long dataId = Fields.getLong(model, "dataID");
            byte[] data = (byte[]) Fields.get(model, "data");
            store.put(dataId, (data != null) ? data : new byte[0]);
            VehiclePeer.send(response, VehiclePeer.model(response, "dataID", dataId, "status", STATUS_OK));
        });
    }

    private static void unseal(String request, final String response, final Map<Long, byte[]> store) {
        VehiclePeer.respond(request, (id, model) -> {
            long dataId = Fields.getLong(model, "dataID");
            byte[] data = store.get(dataId);
            VehiclePeer.send(response, VehiclePeer.model(response, "dataID", dataId,
                    "status", (data != null) ? STATUS_OK : STATUS_NOT_FOUND,
                    "dataSize", (data != null) ? data.length : 0, "unsealedData", (data != null) ? data : new byte[0]));
        });
    }
}
