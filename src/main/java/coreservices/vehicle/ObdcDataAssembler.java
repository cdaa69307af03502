/*
 * Rebuilds data groups that arrive as chunked datagrams, keeping one byte array per service id and
 * data group key. Each valid chunk is copied into that array at its offset. When a chunk ends
 * exactly at the total length, the group is returned and its tracking is dropped; otherwise
 * onDatagram returns null. A Handler timeout drops a group still incomplete after
 * DATA_GROUP_ASSEMBLING_TIMEOUT, and an invalid chunk drops it at once. mObdcData and
 * mObdcCallbacks are always changed together through addRequest and removeRequest.
 */
package coreservices.vehicle;

import domain.vehicle.v1.models.ObdcDataGroup;
import domain.vehicle.v1.models.ObdcDataGroupDatagram;

import java.util.HashMap;
import java.util.Map;

import mitetec.os.Handler;
import mitetec.util.Log;

public class ObdcDataAssembler {

    private static final String LOG_TAG = ObdcDataAssembler.class.getSimpleName();

    /**
     * Milliseconds passed to postDelayed.
     */
    private static final int DATA_GROUP_ASSEMBLING_TIMEOUT = 10000;

    private Handler mHandler;
    private Map mObdcData;
    private Map mObdcCallbacks;

    public ObdcDataAssembler() {
        mHandler = new Handler();

        mObdcData = new HashMap();
        mObdcCallbacks = new HashMap();
    }

    public ObdcDataGroup onDatagram(String channel, String id, ObdcDataGroupDatagram datagram) {
        String key = getKey(datagram.getServiceId(), datagram.getDataGroup());
        int offset = datagram.getOffset();
        int size = datagram.getLength();
        int totalSize = datagram.getTotalLength();
        byte[] data;
        byte[] payload = datagram.getData();
        ObdcDataGroup dataMessage = null;

        // The chunk must fit inside the total; for example, with totalSize 100 and size 40,
        // offsets 0 to 60 are allowed. Writing the check as totalSize - size keeps the sum offset
        // + size from overflowing.
        boolean valid = offset >= 0 && size >= 0 && totalSize >= 0
                && offset <= totalSize - size
                && payload != null && size <= payload.length;
        // A chunk whose total length differs from the buffer already started for its key is
        // invalid.
        if (valid && mObdcData.containsKey(key)) {
            valid = ((byte[]) mObdcData.get(key)).length == totalSize;
        }

        if (valid) {
            if (mObdcData.containsKey(key)) {
                Log.d(LOG_TAG, "Assembling " + key + ": offset " + offset + ", size " + size + "B");

                data = (byte[]) mObdcData.get(key);
            } else {
                Log.d(LOG_TAG, "Assembling " + key + ": size " + totalSize + "B");

                data = new byte[totalSize];
                addRequest(key, data);
            }

            System.arraycopy(payload, 0, data, offset, size);

            // Completion depends only on this chunk reaching totalSize: with total 100, a first
            // chunk at offset 60 of size 40 publishes at once, with bytes 0 to 59 still zero.
            if (offset + size == totalSize) {
                Log.d(LOG_TAG, "Publishing " + key);

                removeRequest(key);

                dataMessage = new ObdcDataGroup();
                dataMessage.setServiceId(datagram.getServiceId());
                dataMessage.setDataGroup(datagram.getDataGroup());
                dataMessage.setData(data);
            }
        } else {
            Log.w(LOG_TAG,
                    "Invalid data for " + key + ": offset " + offset + ", size " + size +
                            "B, total size " + totalSize + "B");

            // Drops any partial buffer for the key and cancels its timeout.
            removeRequest(key);
        }

        return dataMessage;
    }

    private void addRequest(String key, byte[] data) {
        // The timeout is posted when the first chunk of a key arrives and is not extended by later
        // chunks.
        Runnable callback = new DataGroupTimeoutHandler(key);
        mObdcCallbacks.put(key, callback);
        mHandler.postDelayed(callback, DATA_GROUP_ASSEMBLING_TIMEOUT);
        mObdcData.put(key, data);
    }

    private void removeRequest(String key) {
        mObdcData.remove(key);

        Runnable callback = (Runnable) mObdcCallbacks.remove(key);
        mHandler.removeCallbacks(callback);
    }

    private String getKey(short serviceId, int groupId) {
        // For example, service 5 and group 255 give the key 5_0xff.
        return serviceId + "_0x" + Integer.toHexString(groupId);
    }

    class DataGroupTimeoutHandler implements Runnable {

        private String mKey;

        public DataGroupTimeoutHandler(String key) {
            mKey = key;
        }

        @Override
        public void run() {
            Log.d(LOG_TAG, "Timeout: " + mKey);

            // The partial buffer is dropped and its data is never returned.
            removeRequest(mKey);
        }

    }

}
