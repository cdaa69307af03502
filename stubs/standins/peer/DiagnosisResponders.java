// Stand-in for the diagnosis master of the system ECU (DIAGMGR_* messages, Diagnostics channel on the vehicle link), as
// DiagnosticManagerService talks to it at start-up and afterwards. It keeps what a real unit keeps in its NVM: the coding
// (one value per entry, default all 0), the adaptation values by record id (filled by the run and by the values the
// program reports), the datasets by id (version + data; none by default) and the DTC status byte (0: no error).
package standins.peer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standins.VehiclePeer;

public final class DiagnosisResponders {

    /** Version the unit reports for a dataset it does not have ("----"). */
    private static final int INVALID_DATASET_VERSION = 0x2D2D2D2D;

    private static volatile short[] sCodings = new short[10];
    private static final Map<Long, short[]> sAdaptations = new ConcurrentHashMap<>();
    private static final Map<Long, Object[]> sDatasets = new ConcurrentHashMap<>();
    private static volatile byte sDtcStatus = 0;
    private static long sTransactionId = 1;

    private DiagnosisResponders() {
    }

    public static void install() {
        VehiclePeer.respond("DIAGMGR_JAVA_GET_CODING_REQ", (id, model) ->
                VehiclePeer.send("DIAGMGR_JAVA_GET_CODING_RESP", VehiclePeer.model("DIAGMGR_JAVA_GET_CODING_RESP",
                        "status", 0L, "codings", sCodings.clone())));

        VehiclePeer.respond("DIAGMGR_GET_DATASET_VERSION_REQ", (id, model) -> {
            long datasetId = Fields.getLong(model, "datasetId");
            Object[] dataset = sDatasets.get(datasetId);
            int version = (dataset != null) ? (Integer) dataset[0] : INVALID_DATASET_VERSION;
            VehiclePeer.send("DIAGMGR_GET_DATASET_VERSION_RESP", VehiclePeer.model("DIAGMGR_GET_DATASET_VERSION_RESP",
                    "datasetId", datasetId, "dataset_available", dataset != null,
                    "datasetVersion", new byte[] {(byte) (version >> 24), (byte) (version >> 16), (byte) (version >> 8),
                        (byte) version}));
        });

        VehiclePeer.respond("DIAGMGR_GET_DATASET_REQ", (id, model) -> {
            long datasetId = Fields.getLong(model, "datasetId");
            Object[] dataset = sDatasets.get(datasetId);
            short[] block = new short[0];
            if (dataset != null) {
                // one segment: 4 version bytes, then the data
                int version = (Integer) dataset[0];
                short[] data = (short[]) dataset[1];
                block = new short[4 + data.length];
                for (int i = 0; i < 4; i++) {
                    block[i] = (short) ((version >> (24 - 8 * i)) & 0xFF);
                }
                System.arraycopy(data, 0, block, 4, data.length);
            }
            VehiclePeer.send("DIAGMGR_GET_DATASET_RESP", VehiclePeer.model("DIAGMGR_GET_DATASET_RESP",
                    "datasetId", datasetId, "segmentId", 0, "isLastSegment", true, "length", block.length,
                    "dataBlock", block));
        });

        VehiclePeer.respond("DIAGMGR_GET_ADAPTATIONSET_REQ", (id, model) -> {
            // entries of the known records: 4 bytes record id, 2 bytes length, the payload
            long[] ids = (long[]) Fields.get(model, "adaptationIDs");
            List<Short> data = new ArrayList<>();
            for (long recordId : (ids != null ? ids : new long[0])) {
                short[] value = sAdaptations.get(recordId);
                if (value != null) {
                    for (int shift = 24; shift >= 0; shift -= 8) {
                        data.add((short) ((recordId >> shift) & 0xFF));
                    }
                    data.add((short) ((value.length >> 8) & 0xFF));
                    data.add((short) (value.length & 0xFF));
                    for (short s : value) {
                        data.add(s);
                    }
                }
            }
            short[] array = new short[data.size()];
            for (int i = 0; i < array.length; i++) {
                array[i] = data.get(i);
            }
            VehiclePeer.send("DIAGMGR_GET_ADAPTATIONSET_RESP", VehiclePeer.model("DIAGMGR_GET_ADAPTATIONSET_RESP",
                    "length", array.length, "data", array));
        });

        VehiclePeer.respond("DIAGMGR_GET_ADAPTATION_REQ", (id, model) -> {
            long recordId = Fields.getLong(model, "adaptationID");
            short[] value = sAdaptations.getOrDefault(recordId, new short[0]);
            VehiclePeer.send("DIAGMGR_GET_ADAPTATION_RESP", VehiclePeer.model("DIAGMGR_GET_ADAPTATION_RESP",
                    "adaptationID", recordId, "transactionID", Fields.getLong(model, "transactionID"),
                    "length", value.length, "data", value.clone()));
        });

        VehiclePeer.respond("DIAGMGR_ADAPTATION_IND", (id, model) -> {
            // the program changed a value (status 5): read it
            if (Fields.getLong(model, "status") == 5L) {
                VehiclePeer.send("DIAGMGR_GET_ADAPTATION_REQ", VehiclePeer.model("DIAGMGR_GET_ADAPTATION_REQ",
                        "adaptationID", Fields.getLong(model, "adaptationID"), "transactionID", nextTransactionId()));
            }
        });

        VehiclePeer.respond("DIAGMGR_GET_ADAPTATION_RESP", (id, model) -> {
            // the value read from the program: store it in the NVM and acknowledge (128)
            long recordId = Fields.getLong(model, "adaptationID");
            short[] value = (short[]) Fields.get(model, "data");
            sAdaptations.put(recordId, value != null ? value : new short[0]);
            VehiclePeer.send("DIAGMGR_ADAPTATION_IND", VehiclePeer.model("DIAGMGR_ADAPTATION_IND",
                    "adaptationID", recordId, "status", 128L));
        });

        VehiclePeer.respond("DIAGMGR_JAVA_CONTROL_MONITOR_PATH_REQ", (id, model) ->
                VehiclePeer.send("DIAGMGR_JAVA_CONTROL_MONITOR_PATH_RESP",
                        VehiclePeer.model("DIAGMGR_JAVA_CONTROL_MONITOR_PATH_RESP", "dataBlock", new byte[] {sDtcStatus})));
    }

    /** Sets the coding values (entries as CodingValues reads them). */
    public static void setCodings(short... codings) {
        sCodings = codings.clone();
    }

    /** Sets an adaptation value (one byte per entry) as the unit holds it. */
    public static void setAdaptation(long recordId, short... value) {
        sAdaptations.put(recordId, value.clone());
    }

    public static short[] getAdaptation(long recordId) {
        return sAdaptations.get(recordId);
    }

    /** Gives the unit a dataset (193 REM, 194 LHD): its version and data (one byte per entry). */
    public static void setDataset(long datasetId, int version, short... data) {
        sDatasets.put(datasetId, new Object[] {version, data.clone()});
    }

    /** Sets the DTC status byte of the monitor path (0x80: communication disturbed). */
    public static void setDtcStatus(byte status) {
        sDtcStatus = status;
    }

    private static synchronized long nextTransactionId() {
        return sTransactionId++;
    }
}
