/*
 * Runs a thread that reads binary frames from an input stream, parses each one through a
 * ReaderCallback and passes successful results back to that callback. A frame is a big-endian
 * 2-byte channel id, a 2-byte message id, a 4-byte payload size and then the payload.
 * ChannelIntern resolves the channel, and the callback names the message and parses the payload.
 * In debug mode each parsed message is logged, throttled per message name by IntervalCounter
 * entries set up in the constructor. The first IOException is reported to the callback and ends
 * the loop, after which the thread closes the stream; shutdown() interrupts the thread and waits
 * for it.
 */
package coreservices.vehicle;

import com.vwif.osal.ParserException;

import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.util.IntervalCounter;
import coreservices.util.LoggingUtil;
import coreservices.util.UInt16;
import coreservices.util.UInt32;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import mitetec.util.Log;

public class VehicleDataReader extends Thread implements IVehicleData {
    
    
    private static final String LOG_TAG                      = VehicleDataReader.class.getSimpleName();
    /**
     * Set once by the constructor. When false, run() skips all per-message debug logging but still
     * parses and delivers.
     */
    private boolean mDebug = false;
    
    
    private final ReaderCallback mReaderCallback;
    private final InputStream mInputStream;
    
    /**
     * Message names whose debug logs are gated by a counter; names absent from this map are logged
     * for every message.
     */
    private Map<String, IntervalCounter> mCustomLogsList = new HashMap<>();
    
    
    
    public VehicleDataReader(final ReaderCallback readerCallback, 
    		final InputStream inputStream, final boolean debug) {
        super(LOG_TAG);
        mReaderCallback = readerCallback;
        mInputStream = inputStream;
        mDebug = debug;
        // Fills the throttle map before the thread can be started, so run() sees it complete.
        createLoggingMap();
    }
    
    
    @Override
    public void run() {
        Log.d(LOG_TAG, "starting");
        // Header buffers are reused for every frame; only the payload array is allocated per
        // frame, sized from the header.
        final byte[] channelIdBuffer = new byte[2];
        final byte[] idBuffer = new byte[2];
        final byte[] sizeBuffer = new byte[4];
        byte[] data = null;
        
        // The interrupt flag is checked only before each frame, so a stop request takes effect
        // between frames, not inside one.
        while (!isInterrupted()) {
            try {
                readFully(channelIdBuffer, 2);
                // Example: header bytes 00 03 00 11 00 00 00 05 give channelId 3, id 17 and size
                // 5, after which exactly five payload bytes are read.
                final int channelId = UInt16.fromBigEndianByteArray(channelIdBuffer);
                readFully(idBuffer, 2);
                final int id = UInt16.fromBigEndianByteArray(idBuffer);
                readFully(sizeBuffer, 4);
                final int size = (int)UInt32.fromBigEndianByteArray(sizeBuffer);
                // A zero size leaves data null and readFully then reads nothing, so parseModel
                // receives null for an empty payload.
                data = (size > 0 ? new byte[size] : null);
                readFully(data, size);
                
                // The payload has already been consumed, so dropping a frame on an unknown channel
                // keeps the stream aligned on the next header.
                final Channel channel = ChannelIntern.fromId(channelId);
                if (channel != null) {
                    final String messageId = mReaderCallback.getMessageId(id);
                    // A null counter means this message name is not throttled.
                    IntervalCounter customInterval = mCustomLogsList.getOrDefault(messageId, null);
                    Object model = null;
                    try {
                        model = mReaderCallback.parseModel(messageId, data);
                        
                        // A null name or a null model is treated as a parse failure: it is logged
                        // as a warning and the callback is not told.
                        if (messageId != null && model != null) {
                            if (mDebug) {
                                // The counter is consulted only here, in debug mode, so throttling
                                // affects logging alone and never which messages reach
                                // onReadSuccess.
                                if (customInterval == null || customInterval.checkAndIncreaseInterval()) {
                                    if(LoggingUtil.shouldLog(model.getClass().getName())) {
                                        // Log message content only if data logging is allowed for this model type
                                        Log.d(LOG_TAG,
                                                "MSG VEH VAL FROM CONTENT: Message Id: " + messageId + ", Channel: " + channel +
                                                        (customInterval == null ? "\nData: " : " reduced logging\nData: ") + model +
                                                        "ENDOFMSG");
                                    } else {
                                        // Log only message channel and id
                                        Log.d(LOG_TAG,
                                                "MSG VEH VAL FROM CONTENT: Message Id: " + messageId + ", Channel: " + channel +
                                                        "\nData: NO DATA LOGGING\n" +
                                                        "ENDOFMSG");
                                    }
                                }
                            }
                            mReaderCallback.onReadSuccess(channel.toString(), messageId, model);
                        }
                        else {
                            Log.w(LOG_TAG, "Cannot parse message "+messageId+" ("+id+") on channel "+channel+" ("+channelId+") [size: "+((null!=data)?data.length:0)+"B]");
                        }
                    }
                    catch (ParserException | IndexOutOfBoundsException e) {
                        // Only these two exception types are caught per frame; after logging, the
                        // loop continues with the next header.
                        Log.w(LOG_TAG, "Cannot parse message "+messageId+" ("+id+") on channel "+channel+" ("+channelId+") [size: "+((null!=data)?data.length:0)+"B]: "+e.getMessage(), e);
                    }
                }
                else {
                    Log.w(LOG_TAG, "Cannot parse message null ("+id+") on invalid channel "+channel+" ("+channelId+") [size: "+((null!=data)?data.length:0)+"B]");
                }
            }
            catch (final IOException e) {
                // Any read failure, including end of stream from readFully, goes to the callback
                // once and ends the loop; nothing here reopens the stream.
                mReaderCallback.onReadException(e);
                break;
            }
        }        
        
        Log.d(LOG_TAG, "terminating");
        try {
            // The reader closes the stream it was given when it stops, and a failure to close is
            // ignored.
            mInputStream.close();
        }
        catch (final IOException e) {
            // NOP
        }
    }

    private void createLoggingMap() {
        // Message ids whose debug logging is rate-limited
        mCustomLogsList.put("BusSignalInt64", new IntervalCounter(0));
        mCustomLogsList.put("BusSignalInt64Array", new IntervalCounter(0));
        mCustomLogsList.put("BusSignalUInt32", new IntervalCounter(0));
        mCustomLogsList.put("BusSignalUInt32Array", new IntervalCounter(0));
        mCustomLogsList.put("BusDataConfAck", new IntervalCounter(0));
        mCustomLogsList.put("ErrorBlackList", new IntervalCounter(0));
        mCustomLogsList.put("ErrorCollection", new IntervalCounter(0));
        mCustomLogsList.put("ErrorFilterCount", new IntervalCounter(0));
        mCustomLogsList.put("ErrorResourceUnavailable", new IntervalCounter(0));
        mCustomLogsList.put("NoErrorConfAck", new IntervalCounter(0));
        mCustomLogsList.put("NoErrorNotifyAck", new IntervalCounter(0));
        mCustomLogsList.put("DataCollectorError", new IntervalCounter(0));
        mCustomLogsList.put("DataCollectorMoseReq", new IntervalCounter(0));
        mCustomLogsList.put("DataCollectorConfigReq", new IntervalCounter(0));
        mCustomLogsList.put("LongitudinalAcceleration", new IntervalCounter(0));
        mCustomLogsList.put("Location", new IntervalCounter(0));
        mCustomLogsList.put("DataCollectorBusSignalInt64Array", new IntervalCounter(0));

        mCustomLogsList.put("EngineOilTemp", new IntervalCounter(25));
        mCustomLogsList.put("EngineRpm", new IntervalCounter(25));
        mCustomLogsList.put("InstrumentClusterTime", new IntervalCounter(25));
        mCustomLogsList.put("Speed", new IntervalCounter(25));

        mCustomLogsList.put("RtgDataGroupArray", new IntervalCounter(25));
    }

    /**
     * Asks the loop to stop and waits up to 30 seconds. If the thread is still running after that,
     * it only logs an error and returns. An interrupt of the calling thread during the wait is
     * swallowed.
     */
    public void shutdown() {
        interrupt();
        try {
            join(30000);
            if (isAlive()) {
                Log.e(LOG_TAG, "Cannot shutdown");
            }
        }
        catch (final InterruptedException e) {
            // NOP
        }
    }
    
    /**
     * Reads exactly len bytes into b from offset 0, repeating short reads. A read of zero bytes is
     * logged and retried, and end of stream (-1) becomes an IOException. A null buffer or a
     * non-positive len reads nothing and returns 0, and run() ignores the return value.
     */
    private int readFully(final byte[] b, final int len) throws IOException {
        if (b != null && len > 0) {
            int result = 0;
            int curSize = 0;
            while (curSize < len) {
                result = mInputStream.read(b, curSize, len-curSize);
                if (result >= 0) {
                    if (result != 0) {
                        curSize += result;
                    }
                    else {
                        Log.w(LOG_TAG, "InputStream.read returned 0");
                    }
                }
                else {
                    throw new IOException("EOS");
                }
            }
            return (result > 0 ? len : result);
        }
        return 0;
    }
    
}
