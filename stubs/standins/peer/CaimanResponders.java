// Stand-in for the CAIMAN (the certificate manager of the system ECU, CaiManager channel) and the vehicle's immobilizer
// (ImoAuthStatus, OCRNA, ECFP, OCRNB on the Vehicle channel), as the register and pairing of ProvisioningService talks
// to them. The CAIMAN keeps the unit's client key and certificate: with the CSA secure element it makes a key pair and
// a CSR for the VIN of the request; without it (setCai(true)) it answers the CSR request with status 5 and takes the
// CA certificate, the self-signed certificate with its key and the signed certificate the unit hands it. It relays the
// raw HTTP activation request to the backend stand-in (localhost:8383) and answers with the raw HTTP answer. It checks
// every certificate it is given: the chain must lead to the root certificate that RootCertificatesConfig.json names for
// the registration host (CSA) or to the CA certificate that was set (CAI), and the key must be the one it holds.
// The immobilizer shares a secret with the backend: OCRN-A, ECFP and OCRN-B are that secret's AES of challenge,
// fingerprint and OCRN-A (IMMOBILIZER_KEY is a test key, not a real one).
package standins.peer;

import coreservices.io.ConfigFile;

import domain.javasystem.v1.models.CaimanActivationResponseData;
import domain.javasystem.v1.models.CaimanCertData;
import domain.vehicle.v1.models.Bool;
import domain.vehicle.v1.models.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import mitetec.os.Environment;
import mitetec.util.Log;

import org.bouncycastle.jce.PKCS10CertificationRequest;

import standins.VehiclePeer;

public final class CaimanResponders {
    private static final String LOG_TAG = "CaimanResponders";

    /** Test secret shared by the immobilizer stand-in and the backend stand-in (AES-128). */
    public static final byte[] IMMOBILIZER_KEY = "MOS test immo 01".getBytes(StandardCharsets.US_ASCII);

    public static final int STATUS_OK = 0;
    /** Any failure the program has no own status for (connection, invalid certificate, wrong key). */
    public static final int STATUS_ERROR = 1;
    public static final int STATUS_CAI = 5;
    public static final int STATUS_NO_DATA = 29;

    private static final String ROOT_CERTIFICATES_CONFIG = "RootCertificatesConfig.json";
    private static final int BACKEND_PORT = 8383;
    private static final int IMMO_BLOCK = 16;

    private static final Object sLock = new Object();
    private static final SecureRandom sRandom = new SecureRandom();
    private static final ExecutorService sRelay = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, LOG_TAG + ".relay");
        thread.setDaemon(true);
        return thread;
    });

    private static volatile boolean sCai = false;
    private static volatile boolean sImmoAuthenticated = true;

    // what the CAIMAN holds
    private static KeyPair sCsrKey;
    private static X509Certificate sCsrRoot;
    private static X509Certificate sCaCert;
    private static X509Certificate sSelfSigned;
    private static PrivateKey sSelfSignedKey;
    private static X509Certificate sClientCert;
    private static X509Certificate sClientRoot;

    private CaimanResponders() {
    }

    public static void install() {
        VehiclePeer.respond("CAIMAN_CSR_REQ", (id, req) -> onCsrRequest(req));
        VehiclePeer.respond("CAIMAN_CLIENT_CERT_DELETE_REQ", (id, req) -> {
            synchronized (sLock) {
                sClientCert = null;
                sClientRoot = null;
            }
            send("CAIMAN_CLIENT_CERT_DELETE_RESP", STATUS_OK);
        });
        VehiclePeer.respond("CAIMAN_ACTIVATION_REQ", (id, req) -> {
            final byte[] request = bytes(Fields.get(req, "activationRequest"));
            sRelay.execute(() -> relay(request));
        });
        VehiclePeer.respond("CAIMAN_CLIENT_CERT_CHAIN_REQ", (id, req) ->
                send("CAIMAN_CLIENT_CERT_CHAIN_RESP", onCertChain(bytes(Fields.get(req, "certChain")))));
        VehiclePeer.respond("CAIMAN_VERIFY_CLIENT_CERT_REQ", (id, req) -> onVerify(req));
        VehiclePeer.respond("CAIMAN_SET_CA_CERT_REQ", (id, req) ->
                send("CAIMAN_SET_CA_CERT_RESP", onSetCaCert(bytes(Fields.get(req, "caCert")))));
        VehiclePeer.respond("CAIMAN_CLIENT_CERT_SELFSIGNED_REQ", (id, req) ->
                send("CAIMAN_CLIENT_CERT_SELFSIGNED_RESP", onSelfSigned(Fields.get(req, "clientCert"))));
        VehiclePeer.respond("CAIMAN_CLIENT_CERT_SIGNED_REQ", (id, req) ->
                send("CAIMAN_CLIENT_CERT_SIGNED_RESP", onSigned(bytes(Fields.get(req, "cert")))));

        // the immobilizer: a new challenge and OCRN-A with each authentication
        VehiclePeer.respond("ImoAuthStatusReq", (id, req) -> {
            byte[] challenge = new byte[IMMO_BLOCK];
            sRandom.nextBytes(challenge);
            byte[] ocrna = Arrays.copyOf(challenge, 2 * IMMO_BLOCK);
            System.arraycopy(immobilizer(challenge), 0, ocrna, IMMO_BLOCK, IMMO_BLOCK);
            VehiclePeer.send("OCRNA", new ByteArray(ocrna.length, ocrna));
            VehiclePeer.send("ImoAuthStatusResp", new Bool(sImmoAuthenticated));
        });
        VehiclePeer.respond("ECFP", (id, req) -> {
            byte[] ecfp = immobilizer(((ByteArray) req).getData());
            VehiclePeer.send("ECFP", new ByteArray(ecfp.length, ecfp));
        });
        VehiclePeer.respond("OCRNB", (id, req) -> {
            byte[] ocrnb = immobilizer(((ByteArray) req).getData());
            VehiclePeer.send("OCRNB", new ByteArray(ocrnb.length, ocrnb));
        });
    }

    /** Chooses the CAIMAN: false (default) with the CSA secure element, true without it (CAI register and pairing). */
    public static void setCai(boolean cai) {
        sCai = cai;
    }

    /** What the immobilizer answers to the authentication status request (default true). */
    public static void setImmobilizerAuthenticated(boolean authenticated) {
        sImmoAuthenticated = authenticated;
    }

    /** The CAIMAN loses its client certificate (its storage was wiped): verifying it fails with no data. */
    public static void dropClientCertificate() {
        synchronized (sLock) {
            sClientCert = null;
            sClientRoot = null;
        }
    }

    /** @return the client certificate the CAIMAN holds, or null */
    public static X509Certificate clientCertificate() {
        synchronized (sLock) {
            return sClientCert;
        }
    }

    /** The immobilizer's (and the backend's) function: AES of one 16-byte block with the shared secret. */
    public static byte[] immobilizer(byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(IMMOBILIZER_KEY, "AES"));
            return cipher.doFinal(Arrays.copyOf(block, IMMO_BLOCK));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the root certificate that RootCertificatesConfig.json of the config folder names for the host of the
     *         URL, or null
     */
    public static X509Certificate rootCertificateFor(String url) {
        try {
            String host = new URI(url).getHost();
            String dir = Environment.getConfigDirectory().getPath();
            String name = new ConfigFile(ROOT_CERTIFICATES_CONFIG, dir).getStringValue(host, null);
            if (name == null) {
                return null;
            }
            try (InputStream in = new FileInputStream(new File(dir, name))) {
                return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "no root certificate for " + url + ": " + e);
            return null;
        }
    }

    // ====== CSA =================================================================================

    private static void onCsrRequest(Object req) throws Exception {
        if (sCai) {
            send("CAIMAN_CSR_RESP", STATUS_CAI);
            return;
        }
        String url = new String(bytes(Fields.get(req, "registrationUrl")), StandardCharsets.UTF_8);
        String vin = new String((byte[]) Fields.get(req, "vin"), StandardCharsets.US_ASCII);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair key = generator.generateKeyPair();
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest("SHA256withECDSA",
                new X500Principal("CN=VIN:" + vin), key.getPublic(), null, key.getPrivate());
        synchronized (sLock) {
            sCsrKey = key;
            sCsrRoot = rootCertificateFor(url);
        }
        byte[] mose = Base64.getEncoder().encodeToString(csr.getEncoded()).getBytes(StandardCharsets.US_ASCII);
        Log.d(LOG_TAG, "CSR for VIN " + vin + " (" + url + ")");
        VehiclePeer.send("CAIMAN_CSR_RESP", VehiclePeer.model("CAIMAN_CSR_RESP", "status", STATUS_OK,
                "csrMose", certData(mose)));
    }

    private static int onCertChain(byte[] chain) {
        synchronized (sLock) {
            try {
                List<X509Certificate> certificates = certificates(chain);
                if (sCsrKey == null || certificates.isEmpty()
                        || !certificates.get(0).getPublicKey().equals(sCsrKey.getPublic())) {
                    Log.e(LOG_TAG, "the client certificate is not for the key of the CSR");
                    return STATUS_ERROR;
                }
                if (!chainsTo(certificates, sCsrRoot)) {
                    return STATUS_ERROR;
                }
                sClientCert = certificates.get(0);
                sClientRoot = sCsrRoot;
                sCsrKey = null;
                Log.d(LOG_TAG, "client certificate stored: " + sClientCert.getSubjectX500Principal());
                return STATUS_OK;
            } catch (Exception e) {
                Log.e(LOG_TAG, "invalid client certificate chain: " + e);
                return STATUS_ERROR;
            }
        }
    }

    private static void onVerify(Object req) {
        String vin = new String((byte[]) Fields.get(req, "vin"), StandardCharsets.US_ASCII);
        int status;
        byte[] encoded = null;
        synchronized (sLock) {
            if (sClientCert == null) {
                status = STATUS_NO_DATA;
            } else {
                List<X509Certificate> chain = new ArrayList<>();
                chain.add(sClientCert);
                boolean forVin = sClientCert.getSubjectX500Principal().getName().contains("CN=VIN:" + vin);
                status = (forVin && chainsTo(chain, sClientRoot)) ? STATUS_OK : STATUS_ERROR;
                try {
                    encoded = sClientCert.getEncoded();
                } catch (Exception e) {
                    status = STATUS_ERROR;
                }
            }
        }
        Log.d(LOG_TAG, "verify client certificate for VIN " + vin + ": " + status);
        VehiclePeer.send("CAIMAN_VERIFY_CLIENT_CERT_RESP", VehiclePeer.model("CAIMAN_VERIFY_CLIENT_CERT_RESP",
                "status", status, "cert", encoded != null ? certData(encoded) : null));
    }

    // ====== CAI =================================================================================

    private static int onSetCaCert(byte[] encoded) {
        try {
            X509Certificate ca = certificates(encoded).get(0);
            ca.verify(ca.getPublicKey());
            ca.checkValidity();
            if (ca.getBasicConstraints() < 0) {
                Log.e(LOG_TAG, "not a CA certificate: " + ca.getSubjectX500Principal());
                return STATUS_ERROR;
            }
            synchronized (sLock) {
                sCaCert = ca;
            }
            return STATUS_OK;
        } catch (Exception e) {
            Log.e(LOG_TAG, "invalid CA certificate: " + e);
            return STATUS_ERROR;
        }
    }

    private static int onSelfSigned(Object clientCert) {
        try {
            X509Certificate cert = certificates(bytes(Fields.get(clientCert, "cert"))).get(0);
            cert.verify(cert.getPublicKey());
            PrivateKey key = KeyFactory.getInstance(cert.getPublicKey().getAlgorithm())
                    .generatePrivate(new PKCS8EncodedKeySpec(bytes(Fields.get(clientCert, "key"))));
            if (!isKeyOf(key, cert.getPublicKey())) {
                Log.e(LOG_TAG, "the key is not the key of the self-signed certificate");
                return STATUS_ERROR;
            }
            synchronized (sLock) {
                sSelfSigned = cert;
                sSelfSignedKey = key;
            }
            return STATUS_OK;
        } catch (Exception e) {
            Log.e(LOG_TAG, "invalid self-signed certificate: " + e);
            return STATUS_ERROR;
        }
    }

    private static int onSigned(byte[] encoded) {
        synchronized (sLock) {
            try {
                List<X509Certificate> certificates = certificates(encoded);
                if (sSelfSigned == null || !certificates.get(0).getPublicKey().equals(sSelfSigned.getPublicKey())) {
                    Log.e(LOG_TAG, "the signed certificate is not for the key of the self-signed certificate");
                    return STATUS_ERROR;
                }
                if (!chainsTo(certificates, sCaCert)) {
                    return STATUS_ERROR;
                }
                sClientCert = certificates.get(0);
                sClientRoot = sCaCert;
                Log.d(LOG_TAG, "client certificate stored: " + sClientCert.getSubjectX500Principal());
                return STATUS_OK;
            } catch (Exception e) {
                Log.e(LOG_TAG, "invalid signed certificate: " + e);
                return STATUS_ERROR;
            }
        }
    }

    // ====== activation relay ====================================================================

    /** Sends the raw request to the backend and answers its raw answer (status line, headers, body as sent). */
    private static void relay(byte[] request) {
        byte[] answer = null;
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), BACKEND_PORT)) {
            socket.setSoTimeout(30000);
            OutputStream out = socket.getOutputStream();
            out.write(request);
            out.flush();
            answer = readHttpAnswer(socket.getInputStream());
        } catch (IOException e) {
            Log.e(LOG_TAG, "activation request not relayed: " + e);
        }
        if (answer == null) {
            send("CAIMAN_ACTIVATION_RESP", STATUS_ERROR);
            return;
        }
        short[] data = toShorts(answer);
        CaimanActivationResponseData response = Fields.create(CaimanActivationResponseData.class,
                "size", data.length, "data", data);
        VehiclePeer.send("CAIMAN_ACTIVATION_RESP", VehiclePeer.model("CAIMAN_ACTIVATION_RESP",
                "status", STATUS_OK, "activationResponse", response));
    }

    private static byte[] readHttpAnswer(InputStream in) throws IOException {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        String head = readUntil(in, answer, "\r\n\r\n");
        int length = -1;
        boolean chunked = false;
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if ("Content-Length".equalsIgnoreCase(name)) {
                    length = Integer.parseInt(value);
                } else if ("Transfer-Encoding".equalsIgnoreCase(name) && value.contains("chunked")) {
                    chunked = true;
                }
            }
        }
        if (chunked) {
            for (;;) {
                String size = readUntil(in, answer, "\r\n");
                int chunk = Integer.parseInt(size.trim().split(";")[0], 16);
                answer.write(readFully(in, chunk + 2));
                if (chunk == 0) {
                    break;
                }
            }
        } else if (length >= 0) {
            answer.write(readFully(in, length));
        } else {
            answer.write(in.readAllBytes());
        }
        return answer.toByteArray();
    }

    private static String readUntil(InputStream in, ByteArrayOutputStream copy, String end) throws IOException {
        StringBuilder text = new StringBuilder();
        while (!text.toString().endsWith(end)) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("connection closed");
            }
            copy.write(b);
            text.append((char) b);
        }
        return text.toString();
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(data, read, length - read);
            if (n < 0) {
                throw new IOException("connection closed");
            }
            read += n;
        }
        return data;
    }

    // ====== helpers =============================================================================

    /** The certificates of PEM, DER or Base64-of-DER bytes, leaf first. */
    private static List<X509Certificate> certificates(byte[] encoded) throws Exception {
        String text = new String(encoded, StandardCharsets.US_ASCII).trim();
        if (!text.startsWith("-----") && text.matches("[A-Za-z0-9+/=\\s]+")) {
            encoded = Base64.getMimeDecoder().decode(text);
        }
        List<X509Certificate> list = new ArrayList<>();
        for (Object cert : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(encoded))) {
            list.add((X509Certificate) cert);
        }
        return list;
    }

    /** Each certificate is valid and signed by the next; the last one is the root or signed by it. */
    private static boolean chainsTo(List<X509Certificate> chain, X509Certificate root) {
        if (root == null) {
            Log.e(LOG_TAG, "no root certificate to check the chain against");
            return false;
        }
        try {
            for (int i = 0; i < chain.size(); i++) {
                X509Certificate cert = chain.get(i);
                cert.checkValidity();
                if (cert.equals(root)) {
                    return true;
                }
                X509Certificate issuer = (i + 1 < chain.size()) ? chain.get(i + 1) : root;
                if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
                    Log.e(LOG_TAG, "certificate " + cert.getSubjectX500Principal() + " is not issued by "
                            + issuer.getSubjectX500Principal());
                    return false;
                }
                cert.verify(issuer.getPublicKey());
            }
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "certificate chain does not verify: " + e);
            return false;
        }
    }

    private static boolean isKeyOf(PrivateKey key, PublicKey publicKey) throws Exception {
        byte[] nonce = new byte[32];
        sRandom.nextBytes(nonce);
        String algorithm = "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256with" + key.getAlgorithm();
        Signature sign = Signature.getInstance(algorithm);
        sign.initSign(key);
        sign.update(nonce);
        byte[] signature = sign.sign();
        Signature verify = Signature.getInstance(algorithm);
        verify.initVerify(publicKey);
        verify.update(nonce);
        return verify.verify(signature);
    }

    private static void send(String msgId, int status) {
        VehiclePeer.send(msgId, VehiclePeer.model(msgId, "status", status));
    }

    /** The bytes of a CaimanString / CaimanCertData / CaimanKey (data, cut to size or length). */
    private static byte[] bytes(Object model) {
        if (model == null) {
            return new byte[0];
        }
        Object data = Fields.get(model, "data");
        byte[] bytes;
        if (data instanceof short[]) {
            short[] shorts = (short[]) data;
            bytes = new byte[shorts.length];
            for (int i = 0; i < shorts.length; i++) {
                bytes[i] = (byte) shorts[i];
            }
        } else {
            bytes = (data != null) ? (byte[]) data : new byte[0];
        }
        for (String sizeField : new String[] {"size", "length"}) {
            try {
                int size = (int) Fields.getLong(model, sizeField);
                if (size > 0 && size < bytes.length) {
                    return Arrays.copyOf(bytes, size);
                }
            } catch (IllegalArgumentException noSuchField) {
                // the other name
            }
        }
        return bytes;
    }

    private static short[] toShorts(byte[] bytes) {
        short[] shorts = new short[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            shorts[i] = (short) (bytes[i] & 0xFF);
        }
        return shorts;
    }

    private static CaimanCertData certData(byte[] bytes) {
        short[] data = toShorts(bytes);
        return new CaimanCertData(data.length, data);
    }
}
