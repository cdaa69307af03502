// Stand-in for the VKMS manager (vehicle key management of the system ECU, *_JREQ/*_JRESP on the VKMSman channel), as
// SystemConfigurationService and ConfigurationManagerService talk to it. It keeps the ECU's FAZIT ID, its identity key,
// the VKMS VIN, the data container (PSS) it holds and its training counter. The identity hash is SHA-256 of identity
// key and FAZIT challenge, the PSS hash SHA-256 of the held container. A DLC is taken only inside a remote update
// session (start .. stop) and only if it begins with the FAZIT challenge of the session: it then becomes the held
// container and the training counter goes up ("VKMS_OK", class 0); otherwise it is refused ("VKMS_ERR_GENERAL_ERROR",
// class 0x0A).
package standins.peer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import mitetec.util.Log;

import standins.VehiclePeer;

public final class VkmsResponders {
    private static final String LOG_TAG = "VkmsResponders";

    public static final String RETURN_OK = "VKMS_OK";
    public static final String RETURN_REFUSED = "VKMS_ERR_GENERAL_ERROR";
    private static final short CLASS_OK = 0;
    private static final short CLASS_REFUSED = 0x0A;

    private static final String FAZIT_ID = "FAZIT0000000001";
    private static final byte[] IDENTITY_KEY = "MOS test VKMS identity".getBytes(StandardCharsets.US_ASCII);
    private static final String VKMS_VIN = "WVWZZZ1JZXW000001";

    private static final Object sLock = new Object();
    private static byte[] sContainer = new byte[0];
    private static int sTrainingCounter = 1;
    private static boolean sSession;
    private static byte[] sChallenge;

    private VkmsResponders() {
    }

    public static void install() {
        VehiclePeer.respond("VKMS_REMOTE_UPDATE_START_JREQ", (id, req) -> {
            synchronized (sLock) {
                sSession = true;
            }
            VehiclePeer.send("VKMS_REMOTE_UPDATE_START_JRESP", VehiclePeer.model("VKMS_REMOTE_UPDATE_START_JRESP",
                    "updateStartResp", data(CLASS_OK, new byte[0])));
        });
        VehiclePeer.respond("VKMS_REMOTE_UPDATE_STOP_JREQ", (id, req) -> {
            synchronized (sLock) {
                sSession = false;
                sChallenge = null;
            }
            VehiclePeer.send("VKMS_REMOTE_UPDATE_STOP_JRESP", null);
        });
        VehiclePeer.respond("VKMS_GET_FAZIT_ID_JREQ", (id, req) ->
                VehiclePeer.send("VKMS_GET_FAZIT_ID_JRESP", VehiclePeer.model("VKMS_GET_FAZIT_ID_JRESP",
                        "fazitIdResp", data(CLASS_OK, FAZIT_ID.getBytes(StandardCharsets.US_ASCII)))));
        VehiclePeer.respond("VKMS_GET_VKMS_VIN_JREQ", (id, req) ->
                VehiclePeer.send("VKMS_GET_VKMS_VIN_JRESP", VehiclePeer.model("VKMS_GET_VKMS_VIN_JRESP",
                        "vkmsVinResp", data(CLASS_OK, VKMS_VIN.getBytes(StandardCharsets.US_ASCII)))));
        VehiclePeer.respond("VKMS_GET_IDENTITY_HASH_JREQ", (id, req) -> {
            byte[] challenge = (byte[]) Fields.get(req, "fazitChallenge");
            byte[] hash;
            synchronized (sLock) {
                sChallenge = challenge;
                hash = sha256(IDENTITY_KEY, challenge);
            }
            VehiclePeer.send("VKMS_GET_IDENTITY_HASH_JRESP", VehiclePeer.model("VKMS_GET_IDENTITY_HASH_JRESP",
                    "identityHashResp", data(CLASS_OK, hash)));
        });
        VehiclePeer.respond("VKMS_GET_PSS_HASH_JREQ", (id, req) -> {
            byte[] hash;
            synchronized (sLock) {
                hash = sha256(sContainer);
            }
            VehiclePeer.send("VKMS_GET_PSS_HASH_JRESP", VehiclePeer.model("VKMS_GET_PSS_HASH_JRESP",
                    "pssHashResp", data(CLASS_OK, hash)));
        });
        VehiclePeer.respond("VKMS_GET_TRAINING_COUNTER_JREQ", (id, req) ->
                VehiclePeer.send("VKMS_GET_TRAINING_COUNTER_JRESP", VehiclePeer.model("VKMS_GET_TRAINING_COUNTER_JRESP",
                        "trainingCounterResp", data(CLASS_OK, ByteBuffer.allocate(4).putInt(trainingCounter()).array()))));
        VehiclePeer.respond("VKMS_HANDLE_DLC_JREQ", (id, req) -> {
            byte[] dlc = (byte[]) Fields.get(Fields.get(req, "dlcReq"), "data");
            String returnCode;
            short returnClass;
            synchronized (sLock) {
                boolean forSession = sSession && sChallenge != null && dlc != null && dlc.length >= sChallenge.length
                        && Arrays.equals(Arrays.copyOf(dlc, sChallenge.length), sChallenge);
                if (forSession) {
                    sContainer = dlc;
                    sTrainingCounter++;
                    returnCode = RETURN_OK;
                    returnClass = CLASS_OK;
                } else {
                    returnCode = RETURN_REFUSED;
                    returnClass = CLASS_REFUSED;
                }
            }
            Log.d(LOG_TAG, "DLC of " + (dlc != null ? dlc.length : 0) + " bytes: " + returnCode);
            VehiclePeer.send("VKMS_HANDLE_DLC_JRESP", VehiclePeer.model("VKMS_HANDLE_DLC_JRESP",
                    "dlcResp", data(returnClass, returnCode.getBytes(StandardCharsets.US_ASCII))));
        });
    }

    public static String fazitId() {
        return FAZIT_ID;
    }

    public static int trainingCounter() {
        synchronized (sLock) {
            return sTrainingCounter;
        }
    }

    /** @return the container the VKMS holds (the last DLC it took) */
    public static byte[] container() {
        synchronized (sLock) {
            return sContainer.clone();
        }
    }

    /** @return the identity hash the VKMS gives for the challenge */
    public static byte[] identityHash(byte[] challenge) {
        return sha256(IDENTITY_KEY, challenge);
    }

    public static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part != null ? part : new byte[0]);
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object data(short errorCode, byte[] data) {
        return Fields.create(domain.javasystem.v1.models.VkmsDataJ.class, "errorCode", errorCode,
                "dataLength", data.length, "data", data);
    }
}
