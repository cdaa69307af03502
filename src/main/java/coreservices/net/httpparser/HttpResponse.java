package coreservices.net.httpparser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP/1.1 response read from a stream: status line, headers and a body delimited by Content-Length,
 * chunked transfer coding or the end of the stream.
 */
public class HttpResponse {
    private final int mStatusCode;
    private final Map<String, String> mHeaders;
    private final byte[] mBody;

    private HttpResponse(int statusCode, Map<String, String> headers, byte[] body) {
        mStatusCode = statusCode;
        mHeaders = headers;
        mBody = body;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public byte[] getBody() {
        return mBody;
    }

    /**
     * @return the value of the header (case-insensitive name), or null
     */
    public String getHeader(String name) {
        for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Reads one response from the stream.
     *
     * @throws IOException if the stream ends early or the response is malformed
     */
    public static HttpResponse read(InputStream in) throws IOException {
        String statusLine = readLine(in);
        String[] status = statusLine.split(" ", 3);
        if (status.length < 2 || !status[0].startsWith("HTTP/")) {
            throw new IOException("Invalid HTTP status line: " + statusLine);
        }
        int statusCode;
        try {
            statusCode = Integer.parseInt(status[1]);
        } catch (NumberFormatException e) {
            throw new IOException("Invalid HTTP status code: " + statusLine);
        }
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        HttpResponse response = new HttpResponse(statusCode, headers, null);
        byte[] body;
        String contentLength = response.getHeader("Content-Length");
        String transferEncoding = response.getHeader("Transfer-Encoding");
        if (transferEncoding != null && transferEncoding.toLowerCase().contains("chunked")) {
            body = readChunked(in);
        } else if (contentLength != null) {
            body = readFully(in, Integer.parseInt(contentLength.trim()));
        } else if (statusCode == 204 || statusCode == 304 || statusCode < 200) {
            body = new byte[0];
        } else {
            body = readToEnd(in);
        }
        return new HttpResponse(statusCode, headers, body);
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        while (true) {
            String sizeLine = readLine(in);
            int semicolon = sizeLine.indexOf(';');
            int size = Integer.parseInt((semicolon >= 0 ? sizeLine.substring(0, semicolon) : sizeLine).trim(), 16);
            if (size == 0) {
                // trailer headers up to the empty line
                while (!readLine(in).isEmpty()) {
                    // ignored
                }
                return body.toByteArray();
            }
            body.write(readFully(in, size));
            readLine(in);
        }
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int offset = 0;
        while (offset < length) {
            int read = in.read(data, offset, length - offset);
            if (read < 0) {
                throw new IOException("HTTP body ended after " + offset + " of " + length + " bytes");
            }
            offset += read;
        }
        return data;
    }

    private static byte[] readToEnd(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
            body.write(buffer, 0, read);
        }
        return body.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("HTTP response ended unexpectedly");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
