// Part of the backend stand-in (standins.Backend): decodes request bodies and encodes answers with the project's
// own codecs, as the backend would: MBB documents as EXI (x-exi), gzip or plain XML through BackendUtil, ATC as JSON,
// WirelessCar (and MBB protobuf operations) as protobuf through BackendUtil's schema map.
package standins.backend;

import coreservices.configuration.SystemConfigData;
import coreservices.util.BackendUtil;

import domain.backend.mbb.v1.models.IValidatableObject;

import java.nio.charset.StandardCharsets;

import com.google.protobuf.Message;

import mitetec.util.Log;

import org.eclipse.jetty.util.ajax.JSON;

public final class Codec {
    private static final String LOG_TAG = "Codec";
    private static final String LOG_PREFIX = "BACKEND STAND-IN";
    public static final String MBB_CONTENT_TYPE_PREFIX = "application/vnd.vwg.mbb.";

    private Codec() {
    }

    /**
     * The schema named by a content type: between the last '.' (or the '/') and the last '+'.
     */
    public static String schemaOf(String contentType) {
        if (contentType == null) {
            return null;
        }
        int end = contentType.lastIndexOf('+');
        int start = Math.max(contentType.lastIndexOf('.'), contentType.indexOf('/'));
        return (start > 0 && end > start + 1) ? contentType.substring(start + 1, end) : null;
    }

    /**
     * Decodes a request body by its content type and encoding.
     *
     * @return the model (MBB model, protobuf message or JSON map), or null if there is none or it is not understood
     */
    public static Object decode(String contentType, String contentEncoding, byte[] body) {
        if (body == null || contentType == null) {
            return null;
        }
        String schema = schemaOf(contentType);
        if (contentType.endsWith("+proto") || contentType.endsWith("+protobuf")) {
            // an empty body is the message with default values
            return BackendUtil.parseProtobufData(body, schema, LOG_PREFIX);
        } else if (body.length == 0) {
            return null;
        } else if (contentType.endsWith("+xml")) {
            if ("x-exi".equals(contentEncoding)) {
                return BackendUtil.parseExiData(body, schema, LOG_PREFIX, false);
            } else if ("gzip".equals(contentEncoding)) {
                return BackendUtil.parseXmlGzipData(body, schema, LOG_PREFIX, false);
            }
            String xml = new String(body, StandardCharsets.UTF_8);
            Object model = BackendUtil.parseXmlData(xml, LOG_PREFIX, false);
            return (model != null) ? model : new domain.backend.xml.XmlObjectBinder().parseXmlData(xml, false);
        } else if (contentType.startsWith("application/json")) {
            try {
                return JSON.parse(new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException ex) {
                Log.w(LOG_TAG, "request is not JSON: " + ex);
            }
        }
        return null;
    }

    /**
     * Encodes an MBB model for the given schema: EXI for "x-exi", gzip XML for "gzip", else plain XML.
     */
    public static byte[] encodeMbb(Object model, String schema, String encoding) {
        if ("x-exi".equals(encoding)) {
            return BackendUtil.serializeExiData((IValidatableObject) model, schema, LOG_PREFIX, false);
        } else if ("gzip".equals(encoding)) {
            return BackendUtil.serializeGzipData((IValidatableObject) model, schema, LOG_PREFIX, false);
        }
        String xml = BackendUtil.serializeXmlData((IValidatableObject) model, LOG_PREFIX, false);
        return (xml != null) ? xml.getBytes(StandardCharsets.UTF_8) : null;
    }

    /**
     * The content type of a protobuf answer, as the unit reads its schema back (BackendUtil.parseSchemaNameFromContentType).
     */
    public static String protoContentType(String schema) {
        return (SystemConfigData.BackendType.WIRELESSCAR == SystemConfigData.getInstance().getBackendType())
                ? "application/" + schema + "+proto" : MBB_CONTENT_TYPE_PREFIX + schema + "+proto";
    }

    public static byte[] encodeProto(Message message) {
        return message.toByteArray();
    }

    public static byte[] encodeJson(Object map) {
        return JSON.toString(map).getBytes(StandardCharsets.UTF_8);
    }
}
