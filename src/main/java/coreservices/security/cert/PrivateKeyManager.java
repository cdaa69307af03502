package coreservices.security.cert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import mitetec.os.Environment;

/**
 * Reads and stores EC private keys (PKCS#8, DER) as files in the data directory, named by their alias.
 */
public class PrivateKeyManager {
    private PrivateKeyManager() {
    }

    public static PrivateKey getPrivateKey(String alias) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            InvalidKeySpecException {
        byte[] encoded = Files.readAllBytes(new File(Environment.getDataDirectory(), alias).toPath());
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    public static void savePrivateKey(String alias, PrivateKey privateKey) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(Environment.getDataDirectory(), alias))) {
            out.write(privateKey.getEncoded());
        }
    }
}
