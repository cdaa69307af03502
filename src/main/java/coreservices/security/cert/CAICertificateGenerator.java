package coreservices.security.cert;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import mitetec.util.Log;

import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Creates the self-signed client certificate for the CAI register and pairing: a new EC (P-256) key pair,
 * whose private key is stored under the key alias, and a certificate with the subject
 * "CN=VIN:&lt;vin&gt;[, CN=OCRN:&lt;OCRN-A hex&gt;]".
 */
public class CAICertificateGenerator {
    private static final String LOG_TAG = "CAICertificateGenerator";
    private static final long VALIDITY_MS = 20L * 365 * 24 * 60 * 60 * 1000;

    /**
     * @param keyAlias alias under which the new private key is stored
     * @param vin the vehicle identification number
     * @param serialNumber serial number of the certificate
     * @param ocrn the OCRN-A challenge
     * @param includeOcrn whether the OCRN-A goes into the subject
     * @return the certificate, or null if it could not be created
     */
    public SelfSignedCertificate generateSelfSignedCertificate(String keyAlias, String vin, BigInteger serialNumber,
            byte[] ocrn, boolean includeOcrn) {
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
            keyPairGenerator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair keyPair = keyPairGenerator.generateKeyPair();

            String subject = "CN=VIN:" + vin;
            if (includeOcrn && ocrn != null) {
                subject += ", CN=OCRN:" + Hex.toHexString(ocrn).toUpperCase();
            }
            X500Principal principal = new X500Principal(subject);
            long now = System.currentTimeMillis();

            X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
            generator.setSerialNumber(serialNumber);
            generator.setIssuerDN(principal);
            generator.setSubjectDN(principal);
            generator.setNotBefore(new Date(now));
            generator.setNotAfter(new Date(now + VALIDITY_MS));
            generator.setPublicKey(keyPair.getPublic());
            generator.setSignatureAlgorithm("SHA256withECDSA");

            SelfSignedCertificate certificate = new SelfSignedCertificate(generator.generate(keyPair.getPrivate()));
            PrivateKeyManager.savePrivateKey(keyAlias, keyPair.getPrivate());
            return certificate;
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            Log.e(LOG_TAG, "Could not create self-signed certificate: " + e.getMessage());
            return null;
        }
    }

    /**
     * @return the private key stored under the alias, PKCS#8 encoded, or null
     */
    public byte[] getPvtKey(String keyAlias) {
        try {
            return PrivateKeyManager.getPrivateKey(keyAlias).getEncoded();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not read private key " + keyAlias + ": " + e.getMessage());
            return null;
        }
    }
}
