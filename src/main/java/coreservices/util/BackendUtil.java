/*
 * Converts backend data models between in-memory objects and wire formats: EXI and XML through the
 * domain binders and serializers, gzip-wrapped XML, and protobuf messages looked up by schema
 * name. The model converters catch their parse, validation and I/O errors, log them and return
 * null, while setPayloadVersions throws when it finds no version. The gzip helpers are built on
 * the XML helpers, so they share the same validation and logging. Further helpers fill URI
 * placeholders from a metadata Bundle, extract a schema name from a content type and strip HTTP
 * chunked transfer encoding from a raw body. The only shared mutable state is a thread-safe cache
 * of protobuf parsers keyed by schema name.
 */
package coreservices.util;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;

import coreservices.configuration.SystemConfigData;

import domain.backend.ProtobufHelper;
import domain.backend.mbb.v1.binders.BinderException;
import domain.backend.mbb.v1.binders.exi.ExiBindingContext;
import domain.backend.mbb.v1.binders.exi.ExiObjectBinder;
import domain.backend.mbb.v1.binders.xml.XmlBindingContext;
import domain.backend.mbb.v1.binders.xml.XmlObjectBinder;
import domain.backend.mbb.v1.models.IValidatableObject;
import domain.backend.mbb.v1.models.ProtobufHelperV21M0B0;
import domain.backend.mbb.v1.models.ValidationException;
import domain.backend.mbb.v1.models.core.proto.WireMessageV1M1B0;
import domain.backend.mbb.v1.serializers.SerializerException;
import domain.backend.mbb.v1.serializers.exi.ExiObjectSerializer;
import domain.backend.mbb.v1.serializers.exi.ExiSerializationContext;
import domain.backend.mbb.v1.serializers.xml.XmlObjectSerializer;
import domain.backend.mbb.v1.serializers.xml.XmlSerializationContext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import mitetec.os.Bundle;
import mitetec.os.Environment;
import mitetec.util.Base64;
import mitetec.util.Log;
import mitetec.util.Pair;

public class BackendUtil {
    private static final String LOG_TAG = BackendUtil.class.getSimpleName();

    /**
     * Resolved once at class initialization from the configuration directory; each EXI schema is
     * read from here as "<schema>.cxs", e.g. schema "Foo" resolves to
     * <configDir>/schemas/exi/Foo.cxs.
     */
    private static final String EXI_SCHEMA_DIR = Environment.getConfigDirectory().getPath() + File.separator +
            "schemas" + File.separator + "exi" + File.separator;

    /**
     * Validates the model when asked, builds an EXI serializer and context, loads the compiled
     * schema file into the writer and returns the serialized bytes. Setting model to null marks a
     * failed step, so each later stage is skipped and null is returned. A null model or a null or
     * empty schema is only logged. The schema must be set up on the writer before serialize is
     * called.
     */
    public static byte[] serializeExiData(IValidatableObject model, final String schema, final String logPrefix, final boolean validate) {
        byte[] result = null;
        if (null != model) {
            if (null != schema && 0 < schema.length()) {
                if (validate) {
                    try {
                        model.validate();
                    } catch (final ValidationException ex) {
                        Log.e(LOG_TAG, logPrefix + " ERROR: validation exception for: " + model.getClass().getName(), ex);
                        model = null;
                    }
                }
                if (null != model) {
                    final ExiObjectSerializer serializer;
                    final ExiSerializationContext ctx;
                    try {
                        serializer = new ExiObjectSerializer();
                        ctx = new ExiSerializationContext(null, model, null, null, null);
                    } catch (final Throwable ex) {
                        Log.e(LOG_TAG, logPrefix + " ERROR: could not load exi serializer: " + schema, ex);
                        return null;
                    }
                    if (null != model) {
                        // try-with-resources closes the schema stream right after setupExiWriter
                        // has read it; a missing file arrives as an IOException and fails the
                        // call.
                        try(final InputStream is = new FileInputStream(EXI_SCHEMA_DIR + schema + ".cxs")) {
                            serializer.setupExiWriter(is, schema);
                        } catch (final IOException ex) {
                            Log.e(LOG_TAG, logPrefix + " ERROR: could not load schema: " + schema, ex);
                            model = null;
                        }
                    }
                    if (null != model) {
                        try {
                            // The cast expects the EXI serializer to write into a
                            // ByteArrayOutputStream, whose bytes become the result.
                            final ByteArrayOutputStream dataStream = (ByteArrayOutputStream) serializer.serialize(ctx);
                            if (null != dataStream) {
                                result = dataStream.toByteArray();
                            } else {
                                Log.e(LOG_TAG, logPrefix + " ERROR: serialize return stream null for: " + model.getClass().getName());
                            }
                        } catch (final SerializerException ex) {
                            Log.e(LOG_TAG, logPrefix + " ERROR: serialize exception for: " + model.getClass().getName(), ex);
                        }
                    }
                }
            } else {
                Log.e(LOG_TAG, "serializeExiData called without schema");
            }
        } else {
            Log.e(LOG_TAG, "serializeExiData called without Osam model");
        }
        return result;
    }

    /**
     * Mirrors serializeExiData: binds a reader over the given bytes, loads "<schema>.cxs" into it,
     * parses and optionally validates the bound object. Null or empty data or schema returns null
     * without logging. Setting schema to null marks a failed schema load, so parsing is skipped.
     */
    public static Object parseExiData(final byte[] data, String schema, final String logPrefix, final boolean validate) {
        IValidatableObject result = null;
        if (null != data && 0 < data.length && null != schema && 0 < schema.length()) {
            final ExiBindingContext ctx;
            final ExiObjectBinder binder;
            try {
                ctx = new ExiBindingContext(null, new ByteArrayInputStream(data), null, null);
                binder = new ExiObjectBinder();
            } catch (final Throwable ex) {
                Log.e(LOG_TAG, logPrefix + " ERROR: could not load exi binder: " + schema, ex);
                return null;
            }
            if (null != schema) {
                try(final InputStream is = new FileInputStream(EXI_SCHEMA_DIR + schema + ".cxs")) {
                    binder.setupExiReader(is, schema);
                } catch (final IOException ex) {
                    Log.e(LOG_TAG, logPrefix + " ERROR: could not load schema: " + schema, ex);
                    schema = null;
                }
            }
            if (null != schema) {
                try {
                    // NullPointerException is caught together with BinderException, so input that
                    // breaks inside the binder also yields null; the log carries the input as
                    // Base64.
                    result = (IValidatableObject) binder.parse(ctx);
                    if (null != result && validate) {
                        result.validate();
                    }
                } catch (BinderException | NullPointerException ex) {
                    Log.e(LOG_TAG, logPrefix + " ERROR: could not parse schema: " + schema + " exi data: " + Base64.encodeToString(data, 0), ex);
                    result = null;
                } catch (final ValidationException ex) {
                    Log.e(LOG_TAG, logPrefix + " ERROR: validation failed for :\n" + result, ex);
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Follows the same staged flow as serializeExiData but produces an XML string and needs no
     * schema file; a failed validation or serialization returns null.
     */
    public static String serializeXmlData(IValidatableObject model, final String logPrefix, final boolean validate) {
        String result = null;
        if (null != model) {
            if (validate) {
                try {
                    model.validate();
                } catch (final ValidationException ex) {
                    Log.e(LOG_TAG, logPrefix + " ERROR: validation exception for: " + model.getClass().getName(), ex);
                    model = null;
                }
            }
            if (null != model) {
                final XmlObjectSerializer serializer;
                final XmlSerializationContext ctx;
                try {
                    serializer = new XmlObjectSerializer();
                    ctx = new XmlSerializationContext(null, model, null, null, null);
                } catch (final Throwable ex) {
                    Log.e(LOG_TAG, logPrefix + " ERROR: could not load xml serializer: " + model.getClass().getName(), ex);
                    return null;
                }
                if (null != model) {
                    try {
                        // The XML serializer returns the document as a String; a null return is
                        // logged and passed through as the result.
                        result = (String) serializer.serialize(ctx);
                        if (null == result) {
                            Log.e(LOG_TAG, logPrefix + " ERROR: serialize returned null for: " + model.getClass().getName());
                        }
                    } catch (final SerializerException ex) {
                        Log.e(LOG_TAG, logPrefix + " ERROR: serialize exception for: " + model.getClass().getName(), ex);
                    }
                }
            }
        } else {
            Log.e(LOG_TAG, "serializeXmlData called without Osam model");
        }
        return result;
    }

    /**
     * Encodes the text as UTF-8 bytes for the XML binder, parses it and optionally validates the
     * result. Null or empty text returns null without logging; parse and validation failures log
     * the whole input and return null.
     */
    public static Object parseXmlData(final String data, final String logPrefix, final boolean validate) {
        IValidatableObject result = null;
        if (null != data && 0 < data.length()) {
            final InputStream input = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
            final XmlBindingContext ctx;
            final XmlObjectBinder binder;
            try {
                ctx = new XmlBindingContext(null, input, null, null);
                binder = new XmlObjectBinder();
            } catch (final Throwable ex) {
                Log.e(LOG_TAG, logPrefix + " ERROR: could not load xml binder: " + data, ex);
                return null;
            }
            try {
                result = (IValidatableObject) binder.parse(ctx);
                if (null != result && validate) {
                    result.validate();
                }
            } catch (BinderException | NullPointerException ex) {
                Log.e(LOG_TAG, logPrefix + " ERROR: could not parse xml data: " + data, ex);
                result = null;
            } catch (final ValidationException ex) {
                Log.e(LOG_TAG, logPrefix + " ERROR: validation failed for :\n" + result, ex);
                result = null;
            }
        }
        return result;
    }

    /**
     * Holds one parser per schema name across threads. Only successful lookups are stored, so a
     * schema with an unknown class or a failed reflection call is looked up again on every call.
     */
    private static final Map<String, Parser<? extends Message>> sProtobufParserMap = new ConcurrentHashMap<>();

    /**
     * Resolves the schema name to a generated message class, first in the ProtobufHelperV21M0B0
     * map and then in the ProtobufHelper map, obtains its parser and parses the bytes. A null
     * schema, an unknown schema or invalid bytes are logged and give null.
     */
    public static Message parseProtobufData(final byte[] data, final String schema, final String logPrefix) {
        if (null != schema) {
            Parser<? extends Message> parser = sProtobufParserMap.get(schema);
            if (null == parser) {
                Class<? extends Message> clazz = ProtobufHelperV21M0B0.getAllProtoMap().get(schema);
                if (null == clazz) { // fall back to the ProtobufHelper proto map
                    clazz = ProtobufHelper.getAllProtoMap().get(schema);
                }
                if (null != clazz) {
                    try {
                        // Reflection is needed because only the Class is known here; generated
                        // protobuf messages expose a static getDefaultInstance, and its
                        // getParserForType yields the parser.
                        final Message msg = (Message)clazz.getMethod("getDefaultInstance").invoke(null);
                        parser = msg.getParserForType();
                        // Two threads missing the cache at once may both build a parser for the
                        // schema; the later put overwrites the earlier entry.
                        sProtobufParserMap.put(schema, parser);
                    } catch(Exception ex) {
                        Log.e(LOG_TAG, clazz.getName() + " error creating parser", ex);
                        parser = null;
                    }
                }
            }
            if (null != parser) {
                try {
                    return parser.parseFrom(data);
                } catch (final InvalidProtocolBufferException ex) {
                    Log.e(LOG_TAG, logPrefix + " ERROR: could not parse schema: " + schema, ex);
                    return null;
                }
            } else {
                Log.e(LOG_TAG, logPrefix + " ERROR: no parser found for schema: " + schema);
            }
        } else {
            Log.e(LOG_TAG, logPrefix + " ERROR: schema is null");
        }
        return null;
    }

    /**
     * Derives the schema name from the name of the .proto file that defines the message type, cut
     * at its first dot, e.g. "Status_V1M0B0.proto" gives "Status_V1M0B0". A null message keeps the
     * default value.
     */
    public static <T extends Message> String getPayloadSchemaOrDefault(final T message, final String defaultValue) {
        String schema = defaultValue;
        if (message != null && null != message.getDescriptorForType() && null != message.getDescriptorForType().getFile() && null != message.getDescriptorForType().getFile().getName()) {
            schema = message.getDescriptorForType().getFile().getName();
            if (schema.contains(".")) {
                schema = schema.substring(0, schema.indexOf('.'));
            }
        }
        return schema;
    }

    /**
     * Matches schema names that end in _V<major>M<minor>B<bugfix>; with matches() the suffix must
     * close the name, e.g. "Foo_V1M2B3" yields 1, 2 and 3.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile(".+_V(\\d+)M(\\d+)B(\\d+)");

    /**
     * Finds the key whose class equals payloadClass in the ProtobufHelperV21M0B0 map and writes
     * that key's three version numbers into the builder, returning the same builder for chaining.
     * Unlike parseProtobufData, only this one map is searched. Keys that do not match
     * VERSION_PATTERN are skipped and the search continues, while a number too large for int stops
     * it. With no usable key the call ends in IllegalArgumentException.
     */
    public static WireMessageV1M1B0.WireMessage.Builder setPayloadVersions(final WireMessageV1M1B0.WireMessage.Builder builder,
                                                                           final Class<? extends Message> payloadClass) {
        for (final Map.Entry<String, Class<? extends Message>> entry : ProtobufHelperV21M0B0.getAllProtoMap().entrySet()) {
            if (payloadClass.equals(entry.getValue())) {
                final String schema = entry.getKey();
                final Matcher matcher = VERSION_PATTERN.matcher(schema);
                if (matcher.matches()) {
                    try {
                        final int majorVersion = Integer.parseInt(matcher.group(1));
                        final int minorVersion = Integer.parseInt(matcher.group(2));
                        final int bugfixVersion = Integer.parseInt(matcher.group(3));
                        Log.d(LOG_TAG, String.format("parsed protobuf versions for %s: %d %d %d", payloadClass, majorVersion, minorVersion, bugfixVersion));
                        return builder.setMajorVersion(majorVersion).setMinorVersion(minorVersion).setBugfixVersion(bugfixVersion);
                    } catch (final NumberFormatException ex) {
                        Log.e(LOG_TAG, String.format("error parsing protobuf versions for %s", payloadClass), ex);
                        break;
                    }
                }
            }
        }
        throw new IllegalArgumentException(String.format("can not find protobuf versions for %s", payloadClass));
    }

    /**
     * Replaces each placeholder found by getPlaceholders with a metadata value, ignoring case by
     * uppercasing both sides. For "/car/$(vin)/state" with metadata vin=ABC, key "vin" finds VIN
     * and the result is "/car/ABC/state". A placeholder with no value or an empty one is removed
     * together with its path separator or query parameter. Any "#Meta#RequestUrlQuery" value is
     * then appended as extra query text, and a null uri stays null.
     */
    public static String setUriPlaceHolders(String uri, final Bundle metadata, final String logPrefix) {
        final Map<String, String> placeholderMap = getPlaceholders(uri);
        if (null != placeholderMap) {
            // Copies the metadata under uppercased keys so lookups ignore case; when two keys
            // differ only in case, the one iterated last wins.
            final Bundle metadataUppercase = new Bundle();
            if (null != metadata) {
                final Iterator<String> keyIterator = metadata.getKeyIterator();
                while (keyIterator.hasNext()) {
                    final String key = keyIterator.next();
                    if (null != key) {
                        metadataUppercase.putObject(key.toUpperCase(), metadata.getObject(key));
                    }
                }
            }
            for (final Map.Entry<String, String> placeholder : placeholderMap.entrySet()) {
                String value = metadataUppercase.getString(placeholder.getKey().toUpperCase()); // lookup by placeholder name
                if (null == value) {
                    // The second lookup uses the full placeholder text, e.g. "$(VIN)", so metadata
                    // keys written with their delimiters match too.
                    value = metadataUppercase.getString(placeholder.getValue().toUpperCase()); // lookup by full placeholder text
                }
                if (null == value) {
                    Log.d(LOG_TAG, logPrefix + " INFO: placeholder not set: " + placeholder);
                }
                if (null != value && 0 != value.length()) {
                    // String.replace substitutes every occurrence of the placeholder text, not
                    // only the first.
                    uri = uri.replace(placeholder.getValue(), value);
                } else {
                    uri = removePlaceholder(uri, placeholder.getValue());
                }
            }
        }
        // Append additional query parameters given in the metadata.
        if (null != uri && null != metadata && metadata.containsKey("#Meta#RequestUrlQuery")) {
            // The branches cover an existing query ("/a?b=1" plus "c=2" gives "/a?b=1&c=2"), a
            // trailing bare "?" ("/a?" gives "/a?c=2") and no query at all ("/a" gives "/a?c=2").
            // Any other shape, such as "=" without "?", is logged and left unchanged.
            final String additionalQueryParameters = metadata.getString("#Meta#RequestUrlQuery");
            if (null != additionalQueryParameters && 0 < additionalQueryParameters.length()) {
                if (uri.contains("?") && uri.contains("=")) {
                    uri = uri + "&" + additionalQueryParameters;
                } else if (uri.endsWith("?") && !uri.contains("=")) {
                    uri = uri + additionalQueryParameters;
                } else if (!uri.contains("?") && !uri.contains("=")) {
                    uri = uri + "?" + additionalQueryParameters;
                } else {
                    Log.d(LOG_TAG, logPrefix + " INFO: uri format is wrong: " + uri);
                }
            }
        }
        return uri;
    }

    /***
     * Parses the schema name from a content type header.
     * The name is taken between the last '.' (or the first '/' for the WirelessCar backend) and the last '+'.
     * @param contentType
     * @return the schema name or null if invalid
     */
    public static String parseSchemaNameFromContentType(final String contentType) {
        // contentType must not be null. For "application/vnd.example.Status_V1M0B0+xml" the last
        // '.' and the last '+' bound "Status_V1M0B0". When a delimiter is missing, the start is at
        // index 0 or the start is not before the '+', the method returns null.
        final int endOfContentType = contentType.lastIndexOf('+');
        int startOfContentType;
        // When the configured backend type equals the constant tested here, the name starts after
        // the first '/' instead, e.g. "application/Status+xml" gives "Status".
        if (SystemConfigData.BackendType.WIRELESSCAR.equals(SystemConfigData.getInstance().getBackendType())) {
            startOfContentType = contentType.indexOf("/");
        } else {
            startOfContentType = contentType.lastIndexOf('.');
        }

        if (0 < startOfContentType && 0 < endOfContentType && startOfContentType < endOfContentType) {
            return contentType.substring(startOfContentType + 1, endOfContentType);
        } else {
            return null;
        }
    }

    /**
     * Delimiter pairs are scanned in this order: "$(name)", "<name>" and "{name}".
     */
    private static final List<Pair<String, String>> PLACEHOLDER_TAGS = Arrays.asList(new Pair<>("$(", ")"), new Pair<>("<", ">"), new Pair<>("{", "}"));

    /**
     * Maps each inner name to its full placeholder text, e.g. "/a/{id}?q=$(q)" gives id to "{id}"
     * and q to "$(q)". It returns null rather than an empty map when nothing is found, which makes
     * setUriPlaceHolders skip substitution. An opening tag with no closing tag ends the scan for
     * that pair, and a name found under two pairs keeps the later pair's text.
     */
    private static Map<String, String> getPlaceholders(final String uri) {
        Map<String, String> placeholderMap = null;
        if (null != uri) {
            for (final Pair<String, String> tags : PLACEHOLDER_TAGS) {
                int start = uri.indexOf(tags.first, 0);
                while (0 <= start) {
                    final int end = uri.indexOf(tags.second, start);
                    if (end < 0) {
                        break;
                    }
                    if (end > start) {
                        // The end index includes the closing tag, so the map value is exactly the
                        // text that is later replaced.
                        final String placeholder = uri.substring(start, end + tags.second.length());
                        final String key = uri.substring(start + tags.first.length(), end);
                        if (null == placeholderMap) {
                            placeholderMap = new HashMap<>();
                        }
                        placeholderMap.put(key, placeholder);
                    }
                    // Scanning resumes after the closing tag, so an opener inside a placeholder is
                    // not split out, e.g. "{a{b}" gives the key "a{b".
                    start = uri.indexOf(tags.first, end);
                }
            }
        }
        return placeholderMap;
    }

    /**
     * Removes an unset placeholder together with the text around it that only serves it:
     * "/a/$(x)/b" gives "/a/b", "?p=1&x=$(x)" gives "?p=1", "?x=$(x)&p=1" gives "?p=1" and
     * "/a?x=$(x)" gives "/a". Anywhere else, including at index 0, only the placeholder text
     * itself is removed, and every occurrence of the removed text goes.
     */
    private static String removePlaceholder(String uri, String placeholder) {
        if (null != uri) {
            int start = uri.indexOf(placeholder, 0);
            if (0 < start && '/' == uri.charAt(start - 1)) {
                placeholder = "/" + placeholder;
            } else if (0 < start && '=' == uri.charAt(start - 1)) { // x=$(x)
                final int end = start + placeholder.length(); // exclusive
                // Searching backward from end - 1 finds only an '&' that comes before this
                // parameter.
                start = uri.lastIndexOf("&", end - 1);
                if (0 <= start) { // &x=$(x)
                    placeholder = uri.substring(start, end);
                } else {
                    start = uri.lastIndexOf("?", end - 1);
                    if (0 <= start) { // ?x=$(x)&
                        if (end < uri.length() && '&' == uri.charAt(end)) {
                            placeholder = uri.substring(start + 1, end + 1);
                        } else { // no subsequent parameter: ...?x=$(x)
                            placeholder = uri.substring(start, end);
                        }
                    }
                }
            }
            uri = uri.replace(placeholder, "");
        }
        return uri;
    }
/**
 * parse decompressed GZIP data to an existing XML OSAM.
 * actually the format of data is Unknown so we decompress the GZIP data and check whether it has any
 * valid parsing XML attached to it.
 * @param data GZIP Compressed byte array.
 * @param schema Optional String
 * @param logPrefix optional String for better string formatting.
 * @param validate Optional boolean telling the OSAM live object to validate after parsing the byteArray into a Model.
 * @return OSAM Live Object or Null if failed Parsing.
 */
    public static Object parseXmlGzipData(final byte[] data, final String schema, final String logPrefix, final boolean validate) {
        IValidatableObject result = null;
        if (null != data && 0 < data.length) {
            try {
                if (null != data && 0 != data.length) {
                    String body = "";
                    // Data that starts with the gzip magic bytes is inflated; other data is
                    // decoded as UTF-8 text directly, and both go through parseXmlData. schema is
                    // used only in log text, and a corrupt gzip stream is logged and gives null.
                    if (isGZIPStream(data)) {
                        body = unzip(data);
                    } else {
                        Log.d(LOG_TAG, "Decompressed data Received for: " + schema);
                        body = new String(data, StandardCharsets.UTF_8);
                    }
                    return parseXmlData(body, logPrefix, validate);
                } else {
                    return null;
                }
            } catch (IOException ex) {
                Log.e(LOG_TAG, logPrefix + " ERROR: could not decompress Invalid Data");
                return null;
            }
        }
        return result;
    }

    /***
     * Compresses an existing xml OSAM data format.
     * @param model
     * @param schema Optional String
     * @param logPrefix
     * @param validate
     * @return Compressed GZIP Data or Null if Serializing Operation of the data Failed
     */
    public static byte[] serializeGzipData(IValidatableObject model, final String schema, final String logPrefix, final boolean validate) {
        byte[] result = null;
        if (null != model) {
            try {
                // The XML comes from serializeXmlData, so validation and its failures behave as
                // they do there; a null or empty XML string leaves the result null without
                // compressing.
                String modelXml = serializeXmlData(model, logPrefix, validate);
                if (null != modelXml && 0 != modelXml.length()) {
                    result = zip(modelXml);
                }
            } catch (final IOException ex) {
                Log.e(LOG_TAG, logPrefix + " ERROR: could not Compress Data for : " + schema, ex);
            }
        }
        return result;
    }

    /**
     * Check if the accompanying data is Compressed with GZIP or not.
     * Check for Compressed Data with GZIP Header
     * @param data
     * @return True if data has GZIP Header
     */
    public static boolean isGZIPStream(byte [] data) {
        // GZIP_MAGIC holds the two header bytes in little-endian order, so the low byte is
        // compared with data[0] and the high byte with data[1]. At least three bytes are required,
        // so a two-byte array gives false.
        if (null != data && 2 < data.length) {
            return data[0] == (byte) (GZIPInputStream.GZIP_MAGIC) && data[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8);
        } else {
            return false;
        }
    }

    /**
     * Encodes the string as UTF-8 and gzips it in memory; null or empty input gives null.
     */
    private static byte[] zip(String str) throws IOException {
        if(null == str || 0 == str.length())
            return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(baos);
        gzip.write(str.getBytes("UTF-8"));
        gzip.flush();
        // close finishes the deflater and writes the gzip trailer, so toByteArray has to come
        // after it or the output would be cut short.
        gzip.close();
        return baos.toByteArray();
    }

    /**
     * Inflates the bytes and decodes them as UTF-8, one char at a time, into a string. Input
     * without a valid gzip header already fails in the GZIPInputStream constructor with an
     * IOException, which goes to the caller.
     */
    private static String unzip(final byte[] zipped) throws IOException {
        StringBuilder outStr = new StringBuilder();
        if (null == zipped || 0 == zipped.length) {
            return null;
        }

        GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(zipped));
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(gis, "UTF-8"));

        int c;
        while ((c = bufferedReader.read()) != -1) {
            outStr.append((char) c);
        }
        return outStr.toString();
    }


    /**
     * parsing the HTTP Chunked Body.
     * @param chunkedContent the body with the chunked context format
     * first parses the expected chunk length and then parse the amount of bytes of the chunked length.
     * @return unchunked byteArray, or the original content if parsing fails
     *
     * Header:
     * HTTP/1.1 200 OK
     * Content-Type: text/plain
     * Transfer-Encoding: chunked
     *
     * Body:
     * 25
     * This is the data in the first chunk
     * \r\n
     * 1\r\n  <-- the chunk size
     * A\r\n  <-- the data
     * 2\r\n
     * BC\r\n
     * 003\r\n
     * DEF\r\n
     * 0\r\n <-- end of chunked transfer body.
     */
    public static byte[] parseChunkedMessage(byte[] chunkedContent) {
        byte[] CRLF = "\r\n".getBytes();
        byte[] unchunkedContent = null;
        int chunkSize = -1;
        ByteArrayOutputStream resultBuffer = new ByteArrayOutputStream();
        int currentPosition = 0;
        boolean parsingError = false;
        try {
            // Each pass reads a hex size line ending in CRLF, then that many data bytes followed
            // by CRLF, and the loop stops after a size of 0. For "1\r\nA\r\n0\r\n" the size line
            // ends at 3, size 1 gives chunk "A" from [3,4), the position moves to 6, the next size
            // is 0, and the result is "A". A null input comes back as null.
            do {

                int posOfEndOfChunk = findNextCRLF(chunkedContent, currentPosition);

                if(posOfEndOfChunk == -1) {
                    Log.e(LOG_TAG, "NO CRLF found! Malformed transfer encoding! Abort parsing chunked response.");
                    parsingError = true;
                    break;
                } else {
                    chunkSize = parseChunkSize(chunkedContent, currentPosition, posOfEndOfChunk);
                    if(chunkSize == -1) {
                        Log.e(LOG_TAG, "Abort parsing chunked response.");
                        parsingError = true;
                        break;
                    }
                    else if (chunkSize > 0) { // update position in body if another chunk has been found
                        // Moves from the start of the size line to the first data byte, just past
                        // its CRLF.
                        currentPosition = posOfEndOfChunk;
                        byte[] chunk = getChunk(chunkedContent, chunkSize, currentPosition);

                        if(chunk != null)
                            resultBuffer.write(chunk);
                        else {
                            Log.e(LOG_TAG, "ChunkSize does not match gathered content. Abort parsing chunked response.");
                            parsingError = true;
                            break;
                        }

                        // Skips the data and its trailing CRLF so the next pass starts on the next
                        // size line.
                        currentPosition = currentPosition + chunkSize + CRLF.length;
                    }
                 }
             } while (chunkSize != 0);

             if(!parsingError) {
                 unchunkedContent = resultBuffer.toByteArray();
             } else {
                 // On any parse failure the caller gets the original, still chunked bytes rather
                 // than a partial result.
                 unchunkedContent = chunkedContent;
             }
             resultBuffer.close();

            return unchunkedContent;
         } catch (IndexOutOfBoundsException | IOException | BufferUnderflowException ex) {
             Log.e(LOG_TAG, ex.getMessage());
             unchunkedContent = chunkedContent;
        }
        return unchunkedContent;
    }

    /**
     * Returns the chunkSize bytes starting at currentPosition only when the two bytes right after
     * them are CR and LF; otherwise null, which the caller treats as a size mismatch. The data
     * must end before the last array index so that the CR can be read.
     */
    private static byte[] getChunk(byte[] chunkedContent, int chunkSize, int currentPosition) {
        byte[] tmpArray = null;
        byte[] CRLF = "\r\n".getBytes();

        if( (currentPosition + chunkSize) < chunkedContent.length ){
            ByteBuffer bb = ByteBuffer.wrap(chunkedContent);
            bb.position(currentPosition+chunkSize);
            byte val = bb.get();
            if(val == CRLF[0] && bb.hasRemaining()) {
                val = bb.get();
                if(val == CRLF[1]) {
                    tmpArray = Arrays.copyOfRange(chunkedContent, currentPosition, (currentPosition+chunkSize));
                }
            }
        }

        return tmpArray;
    }

    /**
     * Reads the size line from currentPosition up to the CRLF that ends it (endOfChunk points past
     * that CRLF), drops any ';' extension and decodes the rest as hex, e.g. "1A;x=y" gives 26.
     * Non-hex text, including an empty line, gives -1, which the caller treats as an error.
     */
    private static int parseChunkSize(byte[] chunkedContent, int currentPosition, int endOfChunk) {
        String chunkExtensionControlCharacter = ";";
        byte[] CRLF = "\r\n".getBytes();
        String chunk;
        int chunkSize = -1;
        int posOfControlChar;

        int bytesToRead = endOfChunk - currentPosition - CRLF.length;
        byte[] tmp = Arrays.copyOfRange(chunkedContent, currentPosition, currentPosition+bytesToRead);
        chunk = new String(tmp);
        posOfControlChar = chunk.indexOf(chunkExtensionControlCharacter);
        try {
            if(posOfControlChar == -1){
                chunkSize = Integer.decode("0x"+chunk);
            } else {
                chunkSize = Integer.decode("0x"+chunk.substring(0,posOfControlChar));
                Log.d(LOG_TAG, "ChunkExtensions found: " + chunk);
            }
        } catch (NumberFormatException ex) {
            Log.e(LOG_TAG, "Error parsing chunkSize. Wrong number Format.");
        }

        return chunkSize;
    }

    /**
     * Find the Next CR LF ("\r\n") byte Sequence
     * @param searchableByteArray Readable Byte Array
     * @param startPosition position from where to start searching from.
     * @return index inside the byteArray right after the next CR LF. Minus 1 if not found or if the ByteArray
     * is null
     */
    private static int findNextCRLF(byte[] searchableByteArray, int startPosition) {

        // Walks the buffer from startPosition; after a match the buffer position is one past the
        // LF and becomes the result, e.g. "5\r\n..." searched from 0 gives 3.
        byte[] CRLF;
        int result = -1;

        if(null != searchableByteArray) {
            ByteBuffer bbToCheck = ByteBuffer.wrap(searchableByteArray);
            bbToCheck.position(startPosition);
            byte val;
            CRLF = "\r\n".getBytes();

            while (bbToCheck.hasRemaining()) {
                val = bbToCheck.get();
                if (val == CRLF[0]) {
                    if (bbToCheck.hasRemaining()) {
                        val = bbToCheck.get();
                        if (val == CRLF[1]) {
                            result = bbToCheck.position();
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }
}
