/*
 * Holds two shared constants and the callback contracts used around vehicle message transfer. A
 * writer supplies a serializer and a numeric id for each message id, turns a model into bytes and
 * reports failures as exceptions or error text. A reader maps numbers back to message ids, parses
 * buffers into models and reports each result with its channel and message id.
 */
package coreservices.vehicle;

import com.vwif.osal.IModelSerializer;
import com.vwif.osal.ParserException;
import com.vwif.osal.SerializerException;

public interface IVehicleData {

    public static final int MESSAGE_HEADER_SIZE = 6;

    public static final int SHUTDOWN_TIMEOUT = 30000;

    public interface WriterCallback {

        public IModelSerializer getSerializer(String messageId);

        public int getMessageIdNumber(String messageId);

        public byte[] serializeModel(IModelSerializer serializer, Object model)
                throws SerializerException;

        public void onWriteException(Exception ex);

        public void onWriteError(String message);
    }

    public interface ReaderCallback {

        public String getMessageId(int number);

        public Object parseModel(String messageId, byte[] buffer)
                throws ParserException;

        public void onReadException(Exception ex);

        public void onReadError(String message);

        public void onReadSuccess(String channelId, String messageId, Object model);
    }
}
