package coreservices.viwi;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** One HTTP request to the unit's ViWi server, as an in-car ViWi client sends it. */
public final class ViwiHttp {

    private ViwiHttp() {
    }

    /** @return {status code, body}; status -1 if the server does not answer */
    public static Object[] request(String method, String url, String json, int readTimeoutMs) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestMethod(method);
            if (json != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (in != null) {
                    in.transferTo(body);
                }
            }
            return new Object[] {status, body.toString(StandardCharsets.UTF_8.name())};
        } catch (Exception ex) {
            return new Object[] {-1, ex.toString()};
        }
    }
}
