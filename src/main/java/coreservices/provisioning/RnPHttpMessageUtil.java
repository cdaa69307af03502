package coreservices.provisioning;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import coreservices.configuration.Vehicle;
import coreservices.util.BackendUtil;
import coreservices.util.TypeConvertUtils;

import domain.backend.mbb.v1.jsonconverter.coreservices.coreservicemanagement.clientcertificates.certificatevkms.DeviceRegisteredResponseJsonConverter;
import domain.backend.mbb.v1.jsonconverter.coreservices.coreservicemanagement.clientcertificates.registerandpairingvkms.DeviceRegisteredRequestJsonConverter;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.synchronouscommunicationmechanism.SynchronousRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.certificatevkms.DeviceRegisteredResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.registerandpairing.RegisterAndPairingRequestCAI;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.registerandpairingvkms.DeviceRegisteredRequest;
import domain.backend.proto.GenericErrorV2;
import domain.backend.proto.TTVICOVkmsRegisterAndPairingRequestV1;
import domain.backend.proto.TTVICTVehicleTransactionActivationTypeListV1;
import domain.backend.proto.TTVICTVehicleTransactionTypeListV1;
import domain.backend.proto.TTVICTVkmsCertificateResponseV1;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import mitetec.os.Environment;
import mitetec.telephony.TelephonyManager;
import mitetec.util.Log;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * A Utility class for registration and pairing HTTP messages.
 */
public class RnPHttpMessageUtil {

    /**
     * the message name used in header for protocol.
     */
    private static final String HTTP_RESPONSE_BEGINNING = "HTTP/1.1 ";

    /**
     * The restful string used for key of schema version value map.
     */
    private static final String RESPONSE_SCHEMA = "Schema";

    /**
     * The restful string used for key of HTTP status code value map.
     */
    private static final String STATUS_CODE = "StatusCode";

    /**
     * The tag of this class used for logging.
     */
    private static final String LOG_TAG = "RnPHttpMessageUtil [RNP]";

    /**
     * The message name used in header of protocol.
     */
    private static final String BLANKLINE = "\r\n";

    /**
     * The diagnostic address sent in the ECU capability of the request.
     */
    private static final String DIAG_ADDRESS = "0075";

    /**
     * The proto VTTL buffer file name.
     */
    public static final String PROTO_VTTL_FILE_NAME = "vttl.pro";

    /**
     * The proto VTATL buffer file name.
     */
    public static final String PROTO_VTATL_FILE_NAME = "vtatl.pro";

    /**
     * Activation reason: clamp 30.
     */
    static final int ACT_REASON_CLAMP30 = 0x00;

    /**
     * Activation reason: forced reactivation.
     */
    static final int ACT_REASON_FORCE_REACTIVATION = 0x01;


    /**
     * Activation reason: manipulation.
     */
    static final int ACT_REASON_MANIPULATION = 0x06;



    /**
     * The CONTENT Type for Application MIME.
     */
    private static final String CONTENT_TYPE_APPLICATION = "application/";

    /**
     * Constant for all possible register and pairing protobuf responses.
     */
    public static final String ACCEPT_TYPE_RNP_RESPONSE_PROTOS = "application/TTVI_CT_VkmsCertificateResponse_v1+proto,application/GenericError_v2+proto";


    /**
     * Constant for Content type value for the register and pairing protobuf request.
     */
    public static final String CONTENT_TYPE_VKMS_CERTIFICATE_PROTO = "TTVI_CO_VkmsRegisterAndPairingRequest_v1+proto";

    /**
     * Constant for protobuf response on failure of register &amp; pairing.
     */
    public static final String CONTENT_TYPE_GENERIC_ERROR_PROTO = "application/GenericError_v2+proto";

    /**
     * The configuration is held in static fields, so one setting applies to every caller until
     * setParameters runs again.
     */
    private static String mVin = null;

    private static String mRegistrationUrl = null;

    private static String mCsrContainer = null;

    private static Vehicle mVehicle = null;

    private static int sActivationReason = ACT_REASON_CLAMP30;

    /**
     * Sets the VKMS server configurable parameters.
     *
     * @param vehicle
     *            - the reference to vehicle whose Vin will be used later in registration process.
     * @param csrContainer
     *            - the CSR for eSE.
     * @param registrationUrl
     *            - OEM specific URL to registration server.
     */
    public static void setParameters(final Vehicle vehicle, final String csrContainer, final String registrationUrl) {
        mVehicle = vehicle;
        mCsrContainer = csrContainer;
        mRegistrationUrl = registrationUrl;
        // A null vehicle is accepted and leaves mVin null.
        mVin = vehicle != null ? vehicle.getVIN() : null;
    }

    /**
     * Extracts the path from URL for sending in the HTTP request to backend.
     *
     * @param url
     *            the url configured for the backend server
     * @return the path from URL provided, "/" if it is empty.
     */
    public static String getPathOfRequestUrl(String url) {

        String httpPath = null;
        // A null or empty URL, or one that fails to parse, returns null.
        if ((url == null) || url.isEmpty()) {
            Log.e(LOG_TAG, "HostName Null or Empty");
        } else {
            try {
                URI uri = new URI(url);
                httpPath = uri.getPath();
                if (httpPath.isEmpty()) {
                    httpPath = "/";
                }
            } catch (URISyntaxException e) {
                Log.e(LOG_TAG, "Wrong URL: " + e.getMessage());
            }
        }

        return httpPath;
    }

    /**
     * Extracts Host Name from URL for sending in the HTTP request to backend.
     *
     * @param url
     *            the url configured for the backend server
     * @return the hostName from URL provided.
     */
    public static String getHostNameForRequest(String url) {
        String hostname = null;
        if ((url == null) || url.isEmpty()) {
            Log.e(LOG_TAG, "HostName Null or Empty");
        } else {
            try {
                URI uri = new URI(url);
                // getHost returns null when the URI has no host part, for example a relative path.
                hostname = uri.getHost();
            } catch (URISyntaxException e) {
                Log.e(LOG_TAG, "Wrong URL: " + e.getMessage());
            }
        }

        return hostname;
    }

    /**
     * Returns a schema from the the content type header of received response.
     *
     * @param contentType
     *            the content type value
     * @return the schema as a string.
     */
    public static String getSchemaFromContentType(String contentType) {
        if (null != contentType) {

            int start = contentType.lastIndexOf(".");

            int end = contentType.lastIndexOf("+xml");

            // An XML schema name lies between the last '.' and "+xml". For example,
            // "application/a.b.Schema_v1+xml" gives "Schema_v1". The dot must not be the first
            // character, and at least one character must lie between the dot and "+xml".
            if ((start > 0) && (end > (start + 1))) {
                return contentType.substring(start + 1, end);
            } else if (contentType
                    .contains(CONTENT_TYPE_APPLICATION)) {
                // Otherwise the type is returned from "application/" onward, so "Content-Type:
                // application/GenericError_v2+proto" gives "application/GenericError_v2+proto".
                return contentType.substring(contentType
                        .indexOf(CONTENT_TYPE_APPLICATION));
            }
        }
        return null;
    }


    /**
     * Extracts headers from HTTP response and returns them in a Map.
     *
     * @param response
     *            the HTTP response as a string
     * @return Map containing headers of the HTTP response, null if the status line is invalid.
     */
    public static Map<String, Object> parseHeadersFromHttpResponse(String response) {
        Map<String, Object> headersValues = new HashMap<String, Object>();
        String[] mSplitString = null;
        if (null != response) {
            try {
                // This splits the whole response, body included, on runs of CR/LF. Every line is
                // checked against the header names below, and a later line with the same name
                // overwrites an earlier entry.
                mSplitString = response.split("[\\r\\n]+");
            } catch (PatternSyntaxException ex) {
                // Syntax incorrect;
                return null;
            }
            for (String header : mSplitString) {
                if (header.startsWith("Content-Encoding")) {
                    // Only the colon is skipped, so the stored value keeps the space after it:
                    // "Content-Encoding: gzip" is stored as " gzip".
                    headersValues.put("Content-Encoding",
                                      header.substring("Content-Encoding".length() + 1));
                } else if (header.startsWith("Content-Type")) {
                    headersValues.put("Content-Type", header
                            .substring("Content-Type".length() + 1));
                    // The schema is derived from the whole header line, name included.
                    headersValues.put(
                            RESPONSE_SCHEMA,
                            RnPHttpMessageUtil
                                    .getSchemaFromContentType(header));
                } else if (header.startsWith(HTTP_RESPONSE_BEGINNING)) {
                    // This takes the three characters after "HTTP/1.1 ", so "HTTP/1.1 404 Not
                    // Found" gives "404". A status line shorter than 12 characters makes substring
                    // throw StringIndexOutOfBoundsException, which is not caught here.
                    String sub = header.substring(HTTP_RESPONSE_BEGINNING.length(),
                                                  HTTP_RESPONSE_BEGINNING.length() + 3);
                    try {
                        int statusCode = Integer.parseInt(sub);
                        headersValues.put(STATUS_CODE, statusCode);
                    } catch (NumberFormatException ex) {
                        Log.e(LOG_TAG, "Received non integer/invalid response from backend" + ex);
                        // One unparsable status code throws away every header already collected.
                        return null;
                    }
                } else if (header.startsWith("Transfer-Encoding")) {
                    headersValues.put("Transfer-Encoding",
                                      header.substring("Transfer-Encoding".length() + 1));
                }
            }
        }

        // A null response gives an empty map rather than null.
        return headersValues;
    }

    public static byte[] createHttpRequestByteArrayCAI(byte[] byteData, SynchronousRequest req, String encoding) {
        // mRegistrationUrl is only set by setParameters. Until that call, every request builder
        // returns null.
        if ((null == byteData) || (null == req) || (null == mRegistrationUrl)) {
            return null;
        }
        String hostName = getHostNameForRequest(mRegistrationUrl);
        // A null path from getPathOfRequestUrl ends up in the request line as the text "null".
        String httpReq = req.getHTTPMethod() + " " + getPathOfRequestUrl(mRegistrationUrl) + " HTTP/1.1";
        String headers = null;

        int length = byteData.length;
        headers = createHeadersForRequestCAI(req, length, hostName, encoding);

        // The request line comes first, then the header block, which already ends with the empty
        // line. The body bytes therefore follow it directly.
        headers = httpReq + BLANKLINE + headers;

        // The headers are encoded with the platform default charset.
        byte[] mHeaderByte = headers.getBytes();

        // The wire message is the header bytes followed immediately by the body bytes.
        List<Byte> mListByte = TypeConvertUtils.toByteList(mHeaderByte);
        mListByte.addAll(TypeConvertUtils.toByteList(byteData));
        String msg = "MSG BE HTTP TO INFO:" + "Url: " + req.getHTTPMethod() + ": " + mRegistrationUrl + "\n";
        msg += "Headers: " + headers + "\n";
        msg += "ENDOFMSG";
        Log.d(LOG_TAG, msg);
        return TypeConvertUtils.toByteArray(mListByte);

    }

    private static String createHeadersForRequestCAI(SynchronousRequest req, int payloadLength, String hostName, String encoding) {
        String headers = null;


        headers = "Accept-Charset: utf-8" + "\r\n";
        headers += "Accept: " + req.getHTTPAcceptType() + "\r\n";

        headers += "Content-Encoding" + ": " + encoding + "\r\n";
        headers += "Accept-Encoding" + ": " + encoding + "\r\n";
        // Content-Length counts only the body bytes, never the headers.
        headers += "Content-Length" + ": "
                + Integer.toString(payloadLength) + "\r\n";
        headers += "Host" + ": " + hostName
                + "\r\n";
        headers += "Connection" + ": " + "Keep-Alive" + "\r\n";
        headers += "Content-Type: " + req.getHTTPContentType()
                + "\r\n";
        // This empty line ends the header block and must stay last.
        headers += "\r\n";

        return headers;
    }

    private static byte[] createHttpRequestByteArrayWiCar(SynchronousRequest req, byte[] byteData) {
        if ((null == byteData) || (null == req) || (null == mRegistrationUrl)) {
            return null;
        }
        String hostName = getHostNameForRequest(mRegistrationUrl);
        String httpReq = req.getHTTPMethod() + " " + getPathOfRequestUrl(mRegistrationUrl) + " HTTP/1.1";
        String headers = null;

        int length = byteData.length;


        // The Accept value matches ACCEPT_TYPE_RNP_RESPONSE_PROTOS. No Content-Encoding header is
        // sent because the protobuf body is not compressed.
        headers = new StringBuilder().append("Accept: application/TTVI_CT_VkmsCertificateResponse_v1+proto,application/GenericError_v2+proto").append("\r\n")
                .append("Content-Length: ")
                .append(Integer.toString(length)).append("\r\n")
                .append("Host").append(": ").append(hostName)
                .append("\r\n").append("Connection").append(": ")
                .append("Keep-Alive").append("\r\n").append("Content-Type").append(": ")
                .append(CONTENT_TYPE_APPLICATION).append(CONTENT_TYPE_VKMS_CERTIFICATE_PROTO)
                .append("\r\n")
                .append("\r\n").toString();
        headers = httpReq + BLANKLINE + headers;

        byte[] mHeaderByte = headers.getBytes();

        List<Byte> mListByte = TypeConvertUtils.toByteList(mHeaderByte);
        mListByte.addAll(TypeConvertUtils.toByteList(byteData));
        String msg = "MSG BE HTTP TO INFO:" + "Url: " + req.getHTTPMethod() + ": " + mRegistrationUrl + "\n";
        msg += "Headers: " + headers + "\n";
        msg += "ENDOFMSG";
        Log.d(LOG_TAG, msg);
        return TypeConvertUtils.toByteArray(mListByte);

    }

    private static byte[] createHttpRequestByteArrayMBB(SynchronousRequest req, byte[] byteData, String encoding) {
        if ((null == byteData) || (null == req) || (null == mRegistrationUrl)) {
            return null;
        }
        String hostName = getHostNameForRequest(mRegistrationUrl);
        String httpReq = req.getHTTPMethod() + " " + getPathOfRequestUrl(mRegistrationUrl) + " HTTP/1.1";
        String headers = null;

        int length = byteData.length;


        // Same layout as the CAI builder: the encoding is sent both as Content-Encoding and as
        // Accept-Encoding.
        headers = new StringBuilder().append("Accept-Charset: utf-8").append("\r\n").append("Accept: ").append(req.getHTTPAcceptType()).append("\r\n")
                .append("Content-Encoding").append(": ").append(encoding).append("\r\n")
                .append("Accept-Encoding").append(": ").append(encoding).append("\r\n")
                .append("Content-Length")
                .append(": ").append(Integer.toString(length)).append("\r\n")
                .append("Host").append(": ").append(hostName)
                .append("\r\n").append("Connection").append(": ")
                .append("Keep-Alive").append("\r\n").append("Content-Type").append(": ")
                .append(req.getHTTPContentType()).append("\r\n")
                .append("\r\n").toString();
        headers = httpReq + BLANKLINE + headers;

        byte[] mHeaderByte = headers.getBytes();

        List<Byte> mListByte = TypeConvertUtils.toByteList(mHeaderByte);
        mListByte.addAll(TypeConvertUtils.toByteList(byteData));
        String msg = "MSG BE HTTP TO INFO:" + "Url: " + req.getHTTPMethod() + ": " + mRegistrationUrl + "\n";
        msg += "Headers: " + headers + "\n";
        msg += "ENDOFMSG";
        Log.d(LOG_TAG, msg);
        return TypeConvertUtils.toByteArray(mListByte);

    }

    private static byte[] createHttpRequestByteArrayATC(SynchronousRequest req, byte[] byteData) {
        if ((null == byteData) || (null == req) || (null == mRegistrationUrl)) {
            return null;
        }
        String hostName = getHostNameForRequest(mRegistrationUrl);
        String httpReq = req.getHTTPMethod() + " " + getPathOfRequestUrl(mRegistrationUrl) + " HTTP/1.1";
        String headers = null;

        int length = byteData.length;




        // The vin header comes from mVin. If no vehicle was set, it is sent as the text "null".
        // The JSON body carries no Content-Encoding.
        headers = new StringBuilder().append("Accept-Charset: utf-8").append("\r\n")
                .append("Content-Length")
                .append(": ").append(Integer.toString(length)).append("\r\n")
                .append("vin").append(": ").append(mVin)
                .append("\r\n").append("Host").append(": ")
                .append(hostName).append("\r\n").append("Connection")
                .append(": ").append("Keep-Alive").append("\r\n")
                .append("Content-Type").append(": ")
                .append("application/json").append("\r\n").append("\r\n")
                .toString();

        headers = httpReq + BLANKLINE + headers;

        byte[] mHeaderByte = headers.getBytes();

        List<Byte> mListByte = TypeConvertUtils.toByteList(mHeaderByte);
        mListByte.addAll(TypeConvertUtils.toByteList(byteData));
        String msg = "MSG BE HTTP TO INFO:" + "Url: " + req.getHTTPMethod() + ": " + mRegistrationUrl + "\n";
        msg += "Headers: " + headers + "\n";
        msg += "ENDOFMSG";
        Log.d(LOG_TAG, msg);
        return TypeConvertUtils.toByteArray(mListByte);

    }

    /**
     * Parses payload from HTTP response after parsing.
     *
     * @param response
     * @return A Byte array containing Payload data.
     */
    public static byte[] parsePayloadHttpResponseCAI(byte[] response) {
        byte[] responsePayload = null;
        if (null != response) {

            int indexContent = 0;

            // Convert byte array to string
            String responseStr = new String(response);

            // Compute the content
            indexContent = responseStr.indexOf("\r\n\r\n") + 4;

            // If no blank line is found, indexOf gives -1 and the copy starts at offset 3. If the
            // blank line ends the response, the offset equals the length and the payload is an
            // empty array.
            responsePayload = Arrays.copyOfRange(response, indexContent, response.length);
            if (null != responsePayload) {
                Log.d(LOG_TAG, "HttpMethod Response Content length is : "
                      + responsePayload.length);
            }
        }
        return responsePayload;
    }

    /**
     * Parses payload from HTTP response after parsing.
     *
     * @param response
     * @return A Byte array containing Payload data.
     */
    public static byte[] parsePayloadHttpResponseWiCar(byte[] response) {
        byte[] responsePayload = null;
        if (null != response) {

            int indexContent = 0;

            String responseStr = new String(response);

            indexContent = responseStr.indexOf("\r\n\r\n") + 4;

            responsePayload = Arrays.copyOfRange(response, indexContent, response.length);
            if (null != responsePayload) {
                Log.d(LOG_TAG, "HttpMethod Response Content length is : "
                      + responsePayload.length);
            }
        }
        return responsePayload;
    }

    /**
     * Parses payload from HTTP response after parsing.
     *
     * @param response
     * @return A Byte array containing Payload data.
     */
    public static byte[] parsePayloadHttpResponseMBB(byte[] response) {
        byte[] responsePayload = null;
        if (null != response) {

            int indexContent = 0;

            // Convert byte array to string
            String responseStr = new String(response);

            // Compute the content
            indexContent = responseStr.indexOf("\r\n\r\n") + 4;

            responsePayload = Arrays.copyOfRange(response, indexContent, response.length);
            if (null != responsePayload) {
                Log.d(LOG_TAG, "HttpMethod Response Content length is : "
                      + responsePayload.length);
            }
        }
        return responsePayload;
    }

    /**
     * Parses payload from HTTP response after parsing.
     *
     * @param response
     * @return A Byte array containing the JSON payload data, null if none is found.
     */
    public static byte[] parsePayloadHttpResponseATC(byte[] response) {
        byte[] responsePayload = null;

        if (null != response) {

            int indexFirst = 0;

            int indexLast = 0;


            // Convert byte array to string
            String responseStr = new String(response);

            Log.d(LOG_TAG, "The whole response "
                  + responseStr);

            // Compute the content

            // one character a byte, so that the indexes are byte offsets
            String responseBytes = new String(response, StandardCharsets.ISO_8859_1);
            // The payload runs from the first '{' to the last '}', so the status line and headers
            // before it and any trailing bytes after it are dropped. For example, "HTTP/1.1 200
            // OK\r\n\r\n{\"a\":1}\r\n" yields {"a":1}.
            indexFirst = responseBytes.indexOf("{");
            indexLast = responseBytes.lastIndexOf("}");

            if ((indexFirst != -1) && (indexLast != -1) && (indexLast > indexFirst)) {

                // The end index of copyOfRange is exclusive, so the +1 keeps the closing brace.
                responsePayload = Arrays.copyOfRange(response, indexFirst, indexLast + 1);

                Log.d(LOG_TAG, "payload Trimmed ! "
                      + new String(responsePayload));
                if (null != responsePayload) {
                    Log.d(LOG_TAG, "HttpMethod Response Content length is : "
                          + responsePayload.length);
                }
            } else {
                Log.e(LOG_TAG, "Wrong Payload : First index : " + indexFirst + "Last index : " + indexLast);
            }
        }

        return responsePayload;
    }

    /**
     * Returns parsed Registration response object sent from backend.
     *
     * @param payload
     *            the data serialized from server.
     * @param schema
     *            the xsd name.
     * @param encoding
     *            the encoding type.
     * @param transferEncoding
     *            the transfer encoding of the response.
     * @return the response object.
     */
    public static Object parseRnPResponseCAI(byte[] payload, String schema, String encoding, String transferEncoding) {
        //deserialize from exi or gzip data
        Object regpairResponse = null;
        // Chunk framing wraps the encoded bytes, so it must be removed before the EXI or gzip
        // decoding.
        if (transferEncoding != null && transferEncoding.contains("chunked")) {
            payload = BackendUtil.parseChunkedMessage(payload);
        }
        // Any encoding other than "x-exi" or "gzip", including null, leaves the result null.
        if ("x-exi".equals(encoding)) {
            regpairResponse =
                    BackendUtil.parseExiData(payload, schema,
                                             "MSG BE HTTP FROM", true);
        } else if ("gzip".equals(encoding)) {
            regpairResponse =
                    BackendUtil.parseXmlGzipData(payload, schema,
                                                 "MSG BE HTTP FROM", true);
        }
        return regpairResponse;
    }


    /**
     * Returns parsed Registration response protobuf message sent from backend.
     *
     * @param payload
     *            the data serialized from server.
     * @param contentType
     *            the content type of the response.
     * @return the response message, null if parsing failed.
     */
    public static Message parseRnPResponseWiCar(byte[] payload, String contentType) {

        Message protoCertificateVkmsGenericError = null;

        if (payload == null) {
            Log.e(LOG_TAG, "Null payload!");

        } else {

            try {
                Log.d(LOG_TAG, "Size of payload " + payload.length);

                // Only a content type containing the GenericError_v2 type is decoded as an error.
                // A null or any other content type is decoded as a certificate response.
                if (contentType != null && contentType.contains(CONTENT_TYPE_GENERIC_ERROR_PROTO)) {
                    Log.d(LOG_TAG, "Response decoded with GenericErrorV2 protobuf");
                    GenericErrorV2 genericErrorV2 = GenericErrorV2.parseFrom(payload);
                    protoCertificateVkmsGenericError = genericErrorV2;
                } else {
                    Log.d(LOG_TAG, "Response decoded with TTVICTVkmsCertificateResponseV1 protobuf");
                    TTVICTVkmsCertificateResponseV1 protoCertificateVkms =
                            TTVICTVkmsCertificateResponseV1.parseFrom(payload);

                    // Store VTTL and VTATL on the disk
                    TTVICTVehicleTransactionTypeListV1 vttl = protoCertificateVkms.getVehicleTransactionTypeList();
                    // Both lists are written to disk before the message is returned. A failed
                    // write is only logged, so the parsed response is still returned. Each write
                    // replaces the previous file.
                    storeTransactionsProtobufToFile(vttl, PROTO_VTTL_FILE_NAME);

                    TTVICTVehicleTransactionActivationTypeListV1 vtatl = protoCertificateVkms.getVehicleTransactionActivationTypeList();
                    storeTransactionsProtobufToFile(vtatl, PROTO_VTATL_FILE_NAME);

                    protoCertificateVkmsGenericError = protoCertificateVkms;
                }
            } catch (InvalidProtocolBufferException ex) {
                Log.e(LOG_TAG, "Cannot parse Activation Response message from proto message");
            } catch (RuntimeException ex) {
                Log.e(LOG_TAG, "Protobuf buff parsing failed");
            }
        }
        return protoCertificateVkmsGenericError;
    }

    private static void storeTransactionsProtobufToFile(Message message, String fileName) {
        File file = new File(Environment.getDataDirectory(), fileName);
        // try-with-resources closes the stream even when writeTo fails. FileOutputStream truncates
        // an existing file.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            message.writeTo(fos);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "Writing protobuf data to disk failed!" + file.getPath(), ex);
        }
    }

    /**
     * Returns parsed Registration response object sent from backend.
     *
     * @param payload
     *            the data serialized from server.
     * @param schema
     *            the xsd name.
     * @param encoding
     *            the encoding type.
     * @param transferEncoding
     *            the transfer encoding of the response.
     * @return the response object.
     */
    public static Object parseRnPResponseMBB(byte[] payload, String schema, String encoding, String transferEncoding) {
        //deserialize from exi or gzip data
        Object regpairResponse = null;
        // Chunk framing is removed before decoding, in the same order as in parseRnPResponseCAI.
        if (transferEncoding != null && transferEncoding.contains("chunked")) {
            payload = BackendUtil.parseChunkedMessage(payload);
        }
        if ("x-exi".equals(encoding)) {
            regpairResponse =
                    BackendUtil.parseExiData(payload, schema,
                                             "MSG BE HTTP FROM", true);
        } else if ("gzip".equals(encoding)) {
            regpairResponse =
                    BackendUtil.parseXmlGzipData(payload, schema,
                                                 "MSG BE HTTP FROM", true);
        }

        return regpairResponse;
    }

    /**
     * Returns parsed Registration response sent from backend as JSON.
     *
     * @param payload
     *            the JSON data from server.
     * @return the container holding the response object and the amp configuration.
     */
    public static RnPAtcContainer parseRnPResponseATC(byte[] payload) {
        DeviceRegisteredResponse regpairResponse = null;

        RnPAtcContainer atcContainer = new RnPAtcContainer();

        DeviceRegisteredResponseJsonConverter devRegResp = new DeviceRegisteredResponseJsonConverter();

        Object jsonMap = null;

        try {
            jsonMap = JSON.parse(new String(payload));
            Log.d(LOG_TAG, "Map received from backend : " + jsonMap);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "JSON parsing error : " + ex.getMessage());
        }

        // Only a JSON object counts as a valid response. Arrays, scalars and a failed parse
        // (jsonMap stays null) go to the error branch.
        if (jsonMap instanceof HashMap<?, ?>) {
            String ampConfig = null;
            if ((((Map<?, ?>) jsonMap).containsKey("ampConfig"))) {
                // ampConfig must be a JSON string; any other type makes this cast throw
                // ClassCastException.
                ampConfig = (String) (((Map<?, ?>) jsonMap).get("ampConfig"));
                Log.d(LOG_TAG, "AmpConfig : " + ampConfig);
            }
            regpairResponse = (DeviceRegisteredResponse) devRegResp.fromJsonMap((Map<String, Object>) jsonMap);
            atcContainer.setObjParameters(regpairResponse, ampConfig);

        } else {

            String msg = "MESSAGE BACKEND FROM HTTP ERROR " + "ErrorResponse: ";
            msg += new String(payload) + "\n";
            msg += "ENDOFMSG";
            Log.e(LOG_TAG, msg);
            // The container itself is never null. On error it holds a null response and a null
            // ampConfig.
            atcContainer.setObjParameters(regpairResponse, null);
        }
        return atcContainer;
    }


    /**
     * Creates a complete HTTP request message for Registration and pairing based on:
     * The Request object created by client.
     * Serializer type.
     * @param caiRegistration
     *            the request object.
     * @param encoding
     *            the encoding type for serializer.
     * @return the byte array representing the HTTP message.
     */
    public static byte[] createHttpRequestPayloadCAI(SynchronousRequest caiRegistration, String encoding) {

        byte[] httpReq = null;

        // Only RegisterAndPairingRequestCAI with a non-empty schema is serialized; anything else
        // returns null. An unknown encoding leaves the body null, and the builder then returns
        // null as well.
        if (caiRegistration instanceof RegisterAndPairingRequestCAI) {

            String schema = caiRegistration.getXSDschemaName();

            if ((null != schema) && (schema.length() > 0)) {

                byte[] body = null;

                if ("x-exi".equals(encoding)) {
                    body =
                            BackendUtil.serializeExiData(caiRegistration, schema,
                                                         "MESSAGE BACKEND TO HTTP", true);
                } else if ("gzip".equals(encoding)) {
                    body =
                            BackendUtil.serializeGzipData(caiRegistration, schema,
                                                          "MESSAGE BACKEND TO HTTP", true);
                }

                httpReq = createHttpRequestByteArrayCAI(body, caiRegistration, encoding);

            }
        }
        return httpReq;
    }

    public static byte[] createHttpRequestPayloadWiCar(SynchronousRequest regPairVkmsRequest) {

        byte[] httpReq = null;


        Log.d(LOG_TAG, " CSA-DEBUG : ProtoBuff is preparing as payload. ");
        // mVehicle is dereferenced without a check, so setParameters must have been called with a
        // non-null vehicle first.
        String ecuPartNumber = mVehicle.getEcuPartNumber();
        // This fallback applies only when the ExecutionEnvironment variable equals
        // "IntegrationTest". Elsewhere a null part number is sent as "".
        if (ecuPartNumber == null && "IntegrationTest".equals(System.getenv("ExecutionEnvironment"))) {
            // getEcuPartNumber is null in Integration Test Env
            ecuPartNumber = "5NA035284  ";
        }
        TelephonyManager telephonyManager = new TelephonyManager();
        String msisdn = telephonyManager.getLine1Number();

        TTVICOVkmsRegisterAndPairingRequestV1 protoRegisterAndPairing = TTVICOVkmsRegisterAndPairingRequestV1.newBuilder()
                .setActivationReason(sActivationReason)
                .setCsrContainer(mCsrContainer)
                .setEcuCapability(TTVICOVkmsRegisterAndPairingRequestV1.EcuCapabilityType.newBuilder()
                        .setDiagnosticAddress(DIAG_ADDRESS)
                        .setHwVersion(mVehicle.getEcuHardwareVersion() != null ? mVehicle.getEcuHardwareVersion() : "H12")
                        .setPartNumber(ecuPartNumber != null ? ecuPartNumber : "")
                        .setSwVersion(mVehicle.getEcuSoftwareVersion() != null ? mVehicle.getEcuSoftwareVersion() : "")
                        .build())
                .setSimCardData(TTVICOVkmsRegisterAndPairingRequestV1.SimCardData.newBuilder()
                        .setIccid(telephonyManager.getSimSerialNumber())
                        .setImei(telephonyManager.getDeviceId())
                        .setImsi(telephonyManager.getSubscriberId())
                        .setEuiccid(telephonyManager.getSimId())
                        .setMsisdn(msisdn != null ? msisdn : "")
                        .build())
                .build();

        String msg = "MSG BE HTTP TO CONTENT: " + protoRegisterAndPairing + "\n";
        msg += "ENDOFMSG";
        Log.d(LOG_TAG, msg);
        byte[] body = protoRegisterAndPairing.toByteArray();

        httpReq = createHttpRequestByteArrayWiCar(regPairVkmsRequest, body);

        return httpReq;
    }

    /**
     * Creates a complete HTTP request message for Registration and pairing based on:
     * The Request object created by client.
     * Serializer type.
     * @param regPairVkmsRequest
     *            the request object.
     * @param encoding
     *            the encoding type for serializer.
     * @return the byte array representing the HTTP message.
     */
    public static byte[] createHttpRequestPayloadMBB(SynchronousRequest regPairVkmsRequest, String encoding) {

        byte[] httpReq = null;

        // Only DeviceRegisteredRequest with a non-empty schema is serialized. The log below runs
        // even when null is returned.
        if (regPairVkmsRequest instanceof DeviceRegisteredRequest) {
            String schema = regPairVkmsRequest.getXSDschemaName();
            if ((null != schema) && (schema.length() > 0)) {
                byte[] body = null;

                if ("x-exi".equals(encoding)) {
                    body =
                            BackendUtil.serializeExiData(regPairVkmsRequest, schema,
                                                         "MSG BE HTTP TO", true);
                } else if ("gzip".equals(encoding)) {
                    body =
                            BackendUtil.serializeGzipData(regPairVkmsRequest, schema,
                                                          "MSG BE HTTP TO", true);
                }
                httpReq = createHttpRequestByteArrayMBB(regPairVkmsRequest, body, encoding);
            }
        }
        String msg = "MSG BE HTTP TO CONTENT: " + regPairVkmsRequest + "\n";
        msg += "ENDOFMSG";
        Log.d(LOG_TAG, msg);

        return httpReq;
    }

    /**
     * Creates a complete HTTP request message with a JSON body for Registration and pairing
     * based on the Request object created by client.
     * @param regPairVkmsRequest
     *            the request object.
     * @return the byte array representing the HTTP message.
     */
    public static byte[] createHttpRequestPayloadATC(SynchronousRequest regPairVkmsRequest) {

        byte[] httpReq = null;

        TelephonyManager tTelephonyManager = new TelephonyManager();



        // Any request that is not a DeviceRegisteredRequest returns null, but it is still logged.
        if (regPairVkmsRequest instanceof DeviceRegisteredRequest) {

            DeviceRegisteredRequestJsonConverter deviceregReqJsonConv = new DeviceRegisteredRequestJsonConverter();
            Map<String, Object> payloadMap = deviceregReqJsonConv.toJsonMap(regPairVkmsRequest);

            // The timestamp is in milliseconds since the epoch. These entries are added after
            // conversion, so they overwrite any converter keys with the same name.
            payloadMap.put("requestTimestamp", System.currentTimeMillis());
            payloadMap.put("eid", tTelephonyManager.getSimId());
            payloadMap.put("imei", tTelephonyManager.getDeviceId());
            payloadMap.put("imsi", tTelephonyManager.getSubscriberId());
            payloadMap.put("iccid", tTelephonyManager.getSimSerialNumber());

            String dataPayload = JSON.toString(payloadMap);
            Log.d(LOG_TAG, "Payload Body: " + dataPayload);

            // The default charset is used, and Content-Length is taken from this array's length.
            byte[] body = dataPayload.getBytes();


            httpReq = createHttpRequestByteArrayATC(regPairVkmsRequest, body);

        }

        String msg = "MSG BE HTTP TO CONTENT: " + regPairVkmsRequest + "\n";
        msg += "ENDOFMSG";
        Log.d(LOG_TAG, msg);

        return httpReq;
    }

    // Sets the activation reason sent in the protobuf register and pairing request
    static void setActivationReason(int actReason) {
        sActivationReason = actReason;
    }
}
