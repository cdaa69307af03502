/*
 * Drains a shared list of publish messages on its own thread, serializes each message's model and
 * writes it to the output stream as a framed packet. The loop waits on the list's monitor until it
 * holds an entry, then reads the head without removing it. Every outcome path later removes index
 * 0 itself, so a message stays queued while it is being written. Each success or failure is
 * reported to the message's observer twice, once per report type. An IOException from the stream
 * ends the loop after the callback is told, and the stream is closed when the thread ends.
 */
package coreservices.vehicle;

import com.vwif.osal.IModelSerializer;

import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.PubSubMessage;
import coreservices.pubsub.PublicationReportImpl;
import coreservices.pubsub.PublicationReportPubSubTopic;
import coreservices.pubsub.SystemPubSubId;
import coreservices.util.LoggingUtil;
import coreservices.util.UInt16;
import coreservices.util.UInt32;

import domain.vehicle.v1.models.Null;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import mitetec.os.RemoteException;
import mitetec.util.Log;

import pubsub.SystemPubSubTopic;

/**
 * This writer thread takes messages from the queue and writes them to the
 * {@link OutputStream}.
 */
public class VehicleDataWriter extends Thread implements IVehicleData {

    /**
     * Simple class name, used as the log tag and, through the constructor, as this thread's name.
     */
    private final static String LOG_TAG = VehicleDataWriter.class.getSimpleName();

    private final WriterCallback mWriterCallback;
    private final OutputStream mOutputStream;
    private final List<PubSubMessage> mQueue;

    /**
     * Message ids whose model content is never logged in debug mode; for these only the payload
     * length is logged. Filled once by the constructor.
     */
    private final List<String> mNoDataLogging = new ArrayList<String>();

    /**
     * When true, every packet written is logged, with either its model text or its byte length.
     */
    private boolean mDebug = false;

    /**
     * Creates a new {@link VehicleDataWriter} to write out packets received
     * from the queue.
     *
     * @param writerCallback The callback used to resolve message ids, serializers
     *                       and to report write errors.
     * @param outputStream   The {@link OutputStream} to write the packets to.
     * @param queue          The queue its going to read its messages from.
     * @param debug          true to enable logging of the message contents.
     */
    public VehicleDataWriter(WriterCallback writerCallback,
                             OutputStream outputStream,
                             List<PubSubMessage> queue, boolean debug) {
        super(LOG_TAG);
        mWriterCallback = writerCallback;
        mOutputStream = outputStream;
        mQueue = queue;
        mDebug = debug;
        setupNoDataLogging();
    }

    @Override
    public void run() {

        Log.d(LOG_TAG, "starting");

        // The loop ends on one of three events: the interrupt flag, an interrupted wait, or an
        // IOException from the stream.
        for (; ; ) {
            if (isInterrupted()) {
                break;
            }

            PubSubMessage msg = null;
            // The head is only peeked here. Each path below removes index 0 under the same lock,
            // which assumes the head is still this message when that happens.
            synchronized (mQueue) {
                try {
                    while (mQueue.isEmpty()) {
                        mQueue.wait();
                    }
                } catch (InterruptedException ignore) {
                    // An interrupt while idle ends the thread, so shutdown() also works when the
                    // queue is empty.
                    break;
                }
                msg = mQueue.get(0);
            }

            // The callback turns the id string into a numeric message id. Zero or a negative value
            // means this connection does not support the id, and the message is dropped with an
            // error.
            int msgNumber = mWriterCallback.getMessageIdNumber(msg.id);
            if (msgNumber <= 0) {
                Log.e(LOG_TAG, "MSG VEH VAL TO WRITE INVALID MESSAGE: Message Id: " + msg.id +
                        ", Channel: " + msg.channel);
                removeWithError(msg, "Channel " + msg.channel + " does not support message id " + msg.id);
                continue;
            }

            final UInt16 id = new UInt16(msgNumber);

            byte[] data = null;
            IModelSerializer serializer = mWriterCallback.getSerializer(msg.id);
            try {
                // A missing model is replaced in place by a Null model, so the serializer always
                // receives an object.
                if (msg.model == null) {
                    msg.model = new Null();
                }
                data = mWriterCallback.serializeModel(serializer, msg.model);

                // A null result from the serializer removes the message and reports an error
                // through both report types. The writer then goes on to the next message.
                if (data == null) {
                    Log.e(LOG_TAG, "MSG VEH VAL TO WRITE INVALID SIZE: Message Id: " + msg.id +
                            ", Channel: " + msg.channel + " [size: " + (data != null ? data.length : 0) + "B]");
                    synchronized (mQueue) {
                        mQueue.remove(0);
                        if (msg.observer != null) {
                            try {
                                msg.observer.onError(msg.publicationId,
                                        new PublicationReportImpl(-1,
                                                "Cannot write message " + msg.id + " because it is too big"));
                                msg.observer.onError(msg.publicationId,
                                        new PublicationReportPubSubTopic(-1,
                                                "Cannot write message " + msg.id + " because it is too big"));
                            } catch (RemoteException ignore) {
                            }
                        }
                    }
                    continue;
                }

                try {
                    // The channel name is mapped to a numeric id. A negative result rejects the
                    // message, but only after it has already been serialized.
                    final int channel = ChannelIntern.toId(msg.channel);
                    if (channel >= 0) {
                        if (mDebug) {
                            // The full model is logged only if its id is not on the no-data list
                            // and LoggingUtil allows its class name. Otherwise only the byte
                            // length is logged.
                            if (!mNoDataLogging.contains(msg.id) && LoggingUtil.shouldLog(msg.model.getClass().getName())) {
                                Log.d(LOG_TAG, "MSG VEH VAL TO CONTENT: Message Id: " + msg.id +
                                        ", Channel: " + msg.channel + ", PublId: " + msg.publicationId + "\nData: " + msg.model + "ENDOFMSG");
                            } else {
                                Log.d(LOG_TAG, "MSG VEH VAL TO CONTENT: Message Id: " + msg.id +
                                        ", Channel: " + msg.channel + ", PublId: " + msg.publicationId + "Data Length: " + data.length + " ENDOFMSG");
                            }
                        }

                        /*  +++++ MSG STRUCTURE ++++++
                           -------------------------------
                           | short | short | int  | data  |
                           -------------------------------
                           |0                          n|
                        */

                        mOutputStream.write(UInt16.toBigEndianByteArray((short) channel));
                        mOutputStream.write(id.toBigEndianByteArray());
                        mOutputStream.write(UInt32.toBigEndianByteArray(data.length));
                        mOutputStream.write(data);
                        // Each packet is flushed on its own. For example, channel 3, message
                        // number 258 and a 5-byte payload produce the bytes 00 03 01 02 00 00 00
                        // 05, followed by the payload.
                        mOutputStream.flush();
                    } else {
                        Log.w(LOG_TAG, "MSG VEH VAL TO WRITE INVALID CHANNEL: Message Id: " + msg.id +
                                ", Channel " + msg.channel + " [size: " + (data != null ? data.length : 0) + "B]");
                        removeWithError(msg, "Invalid channel " + msg.channel + " for message id " + msg.id);
                        continue;
                    }

                    // The message leaves the queue only after the whole packet has been flushed.
                    // Success is then reported outside the lock.
                    synchronized (mQueue) {
                        mQueue.remove(0);
                    }
                    if (msg.observer != null) {
                        try {
                            msg.observer.onSuccess(msg.publicationId, new PublicationReportImpl(0));
                            msg.observer.onSuccess(msg.publicationId, new PublicationReportPubSubTopic(0));
                        } catch (RemoteException ignore) {
                        }
                    }
                } catch (IOException ioe) {
                    /* this is bad! notify callback */
                    mWriterCallback.onWriteException(ioe);
                    // On a stream failure the message is not removed; it stays at the head of the
                    // queue. The loop ends and the stream is closed below.
                    break;
                }
            } catch (Exception e) {
                // Any other exception raised in the try block, for example by serializeModel,
                // drops the message and sends its text to the observer as an error.
                Log.e(LOG_TAG, "MSG VEH VAL TO WRITE EXCEPTION: Message Id: " + msg.id +
                        ", Channel: " + msg.channel + ": " + e.getMessage(), e);
                synchronized (mQueue) {
                    mQueue.remove(0);
                    if (msg.observer != null) {
                        try {
                            msg.observer.onError(msg.publicationId, new PublicationReportImpl(-1,
                                    e.getMessage()));
                            msg.observer.onError(msg.publicationId,
                                    new PublicationReportPubSubTopic(-1, e.getMessage()));
                        } catch (RemoteException ignore) {
                        }
                    }
                }
            }
        }
        Log.d(LOG_TAG, "terminating");

        /*
         * Close the output stream when the writer terminates.
         */
        try {
            // Any failure while closing is ignored, since the thread is ending anyway.
            mOutputStream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Send interrupting action to the writer and wait for it to terminate.
     */
    public void shutdown() {
        // The interrupt also wakes a wait() in run(). The join waits at most 30 seconds, and a
        // writer that is still alive after that is only logged.
        interrupt();
        try {
            join(30 * 1000);
            if (isAlive()) {
                Log.e(LOG_TAG, "Cannot shutdown");
            }
        } catch (InterruptedException ignore) {
        }
    }

    // Removes the message from the queue and reports the error to its observer
    private void removeWithError(PubSubMessage msg, String error) {
        // Must only be called while msg is still the head of the queue, because it removes index 0
        // rather than msg. Observer RemoteExceptions are ignored.
        synchronized (mQueue) {
            mQueue.remove(0);
            if (msg.observer != null) {
                try {
                    msg.observer.onError(msg.publicationId, new PublicationReportImpl(-1, error));
                    msg.observer.onError(msg.publicationId, new PublicationReportPubSubTopic(-1, error));
                } catch (RemoteException ignore) {
                }
            }
        }
    }

    private void setupNoDataLogging() {
        mNoDataLogging.add(SystemPubSubId.OruFlasher.ORUFLASHER_TRANSFER_DATA_REQ.toString());
        mNoDataLogging.add(SystemPubSubId.SecureFile.SFS_SEAL_LARGE_DATA_REQ.toString());
        mNoDataLogging.add(SystemPubSubId.SecureFile.SFS_SEAL_WITHOUT_REPLAY_PROTECTION_REQ.toString());
        mNoDataLogging.add(SystemPubSubTopic.AuthTimeService.AUTH_TIME_CONTAINER.toString());
    }

}
