package coreservices.security.cert;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import mitetec.os.Environment;

/**
 * Reads and stores X.509 certificates (PEM or DER) as files in the data directory; certificates that
 * are not stored there are read from the config folder they ship in.
 */
public class CertificateManager {
    private CertificateManager() {
    }

    /**
     * @param name file name of the certificate in the data directory (or the config folder)
     * @throws IOException if the file cannot be read
     * @throws CertificateException if the file holds no valid certificate
     */
    public static X509Certificate getCertificate(String name) throws CertificateException, IOException {
        File file = new File(Environment.getDataDirectory(), name);
        if (!file.exists()) {
            // a certificate not stored yet is one shipped in the config folder
            file = new File(Environment.getConfigDirectory(), name);
        }
        try (InputStream in = new FileInputStream(file)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * @param encoded the certificate, PEM or DER encoded
     * @return the certificate, or null if there are no bytes
     * @throws CertificateException if the bytes are no valid certificate
     */
    public static X509Certificate getCertificate(byte[] encoded) throws CertificateException {
        if (encoded == null || encoded.length == 0) {
            return null;
        }
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
    }

    /**
     * Writes the certificate PEM encoded to the file name in the data directory.
     */
    public static void saveCertificate(String name, X509Certificate certificate)
            throws CertificateException, IOException {
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                        .encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        try (OutputStream out = new FileOutputStream(new File(Environment.getDataDirectory(), name))) {
            out.write(pem.getBytes(StandardCharsets.US_ASCII));
        }
    }
}
