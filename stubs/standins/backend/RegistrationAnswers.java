// Stand-in for the registration server of the MBB backend (register and pairing), part of the backend stand-in
// (standins.Backend). The request reaches it through the CAIMAN relay. CSA (DeviceRegisteredRequest): it checks the CSR
// of the request and issues the client certificate for its subject and key. CAI (RegisterAndPairingRequestCAI): it
// checks the self-signed certificate, derives OCRN-A from the challenge with the immobilizer secret (or takes the OCRN-A
// the certificate carries when the unit has no immobilizer), checks the ECFP, and issues the certificate for
// "CN=VIN:<vin>, CN=DA:75, CN=OCRN:<OCRN-B>" with the certificate's key, answering OCRN-A as the challenge. Both answers
// carry the registration service (the URL the request came to) as the initial service list. An ATC unit sends the CSA
// request as a JSON map (DeviceRegisteredRequestJsonConverter, with its SIM and modem data): it gets the same answer as
// JSON, with the AMP configuration of the unit (its VIN and modem data, as ATC keeps them) in "ampConfig".
// Certificates are signed by the test root CA of config/mbb-backend-example.pem; its key is ROOT_KEY below: a TEST KEY,
// generated for these stand-ins only, not a key of any real backend.
package standins.backend;

import domain.backend.mbb.v1.jsonconverter.coreservices.coreservicemanagement.clientcertificates.certificatevkms.DeviceRegisteredResponseJsonConverter;
import domain.backend.mbb.v1.jsonconverter.coreservices.coreservicemanagement.clientcertificates.registerandpairingvkms.DeviceRegisteredRequestJsonConverter;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.certificate.CertificateType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.certificate.RegisterAndPairingResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.certificatevkms.CertificateVkmsType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.certificatevkms.DeviceRegisteredResponse;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.registerandpairing.RegisterAndPairingRequestCAI;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.registerandpairingvkms.DeviceRegisteredRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.HttpOperationType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.servicelisttype.ServiceType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import mitetec.os.Environment;
import mitetec.util.Log;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.eclipse.jetty.util.ajax.JSON;

import standins.Backend;
import standins.peer.CaimanResponders;

public final class RegistrationAnswers {
    private static final String LOG_TAG = "RegistrationAnswers";

    public static final String CSA_SERVICE_ID = "vehicles_v2";
    public static final String CAI_SERVICE_ID = "vehicles_v1_cai";
    public static final String OPERATION_ID = "registerAndPairing";

    /** The root CA certificate in the config folder (RootCertificatesConfig.json names it for Backend.HOST). */
    public static final String ROOT_CERT_FILE = "mbb-backend-example.pem";
    /** TEST KEY of the root CA of ROOT_CERT_FILE (EC P-256, PKCS#8): for the stand-ins only. */
    private static final String ROOT_KEY =
            "MEECAQAwEwYHKoZIzj0CAQYIKoZIzj0DAQcEJzAlAgEBBCBzm72V//7uhW9vfynkVWLMT1Kngznrgc6J2NUXqoq7Jg==";

    private static final String DIAGNOSTIC_ADDRESS_CAI = "75";
    private static final long VALIDITY_MS = 2L * 365 * 24 * 60 * 60 * 1000;
    private static final int IMMO_BLOCK = 16;
    private static final SecureRandom sRandom = new SecureRandom();

    private RegistrationAnswers() {
    }

    /** Plugs the answers for the CSA and CAI registration URLs into the backend stand-in. */
    public static void install() {
        Backend.handle(path(csaUrl()), RegistrationAnswers::answer);
        Backend.handle(path(caiUrl()), RegistrationAnswers::answer);
    }

    /** @return the registration URL of the CSA register and pairing (service vehicles_v2) */
    public static String csaUrl() {
        return Backend.url(CSA_SERVICE_ID, OPERATION_ID);
    }

    /** @return the registration URL of the CAI register and pairing (service vehicles_v1_cai) */
    public static String caiUrl() {
        return Backend.url(CAI_SERVICE_ID, OPERATION_ID);
    }

    /** The answer to a registration request: the certificate response, 400 for what it cannot read, 403 if refused. */
    public static Backend.Reply answer(Backend.Request request) throws Exception {
        Object model = request.getModel();
        Object response;
        if (model instanceof DeviceRegisteredRequest) {
            response = csaResponse(request);
        } else if (model instanceof RegisterAndPairingRequestCAI) {
            response = caiResponse(request);
        } else if (model instanceof Map) {
            return atcAnswer(request, (Map<String, Object>) model);
        } else {
            Log.e(LOG_TAG, "not a registration request: " + request);
            return Backend.Reply.status(400);
        }
        return (response != null) ? Backend.Reply.model(request, response) : Backend.Reply.status(403);
    }

    /**
     * @return the DeviceRegisteredResponse with the client certificate issued for the CSR of the request (PEM, with
     *         the root certificate), or null if the CSR does not verify
     */
    public static DeviceRegisteredResponse csaResponse(Backend.Request request) throws Exception {
        return csaResponse(request, request.getModel());
    }

    private static DeviceRegisteredResponse csaResponse(Backend.Request request, Object model) throws Exception {
        Object registration = Models.get(model, "registerAndPairingVkms");
        String container = (String) Models.get(registration, "CSRContainer");
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(container));
        if (!csr.verify()) {
            Log.e(LOG_TAG, "the CSR does not verify");
            return null;
        }
        X500Principal subject = new X500Principal(csr.getCertificationRequestInfo().getSubject().getEncoded());
        X509Certificate client = issue(subject, csr.getPublicKey());
        String chain = pem(client) + pem(rootCertificate());

        CertificateVkmsType certificate = Models.create(CertificateVkmsType.class);
        Models.set(certificate, "certificate", byteList(chain.getBytes(StandardCharsets.US_ASCII)));
        Models.add(certificate, "service", registrationService(CSA_SERVICE_ID, request));
        Models.add(certificate, "service", ConfigurationAnswers.serviceListService());
        DeviceRegisteredResponse response = Models.create(DeviceRegisteredResponse.class);
        Models.set(response, "certificateVkms", certificate);
        Log.d(LOG_TAG, "CSA: issued " + client.getSubjectX500Principal());
        return response;
    }

    /** ATC: the JSON form of the CSA answer with "ampConfig", 400 for a map that is no request, 403 if refused. */
    private static Backend.Reply atcAnswer(Backend.Request request, Map<String, Object> json) throws Exception {
        Object model = new DeviceRegisteredRequestJsonConverter().fromJsonMap(json);
        if (!(model instanceof DeviceRegisteredRequest)) {
            Log.e(LOG_TAG, "not a registration request: " + request);
            return Backend.Reply.status(400);
        }
        DeviceRegisteredResponse response = csaResponse(request, model);
        if (response == null) {
            return Backend.Reply.status(403);
        }
        Map<String, Object> ampConfig = new LinkedHashMap<>();
        ampConfig.put("vin", request.header("vin"));
        for (String key : new String[] {"imei", "imsi", "iccid", "eid"}) {
            ampConfig.put(key, json.get(key));
        }
        Map<String, Object> answer = new DeviceRegisteredResponseJsonConverter().toJsonMap(response);
        answer.put("ampConfig", JSON.toString(ampConfig));
        return Backend.Reply.json(answer);
    }

    /**
     * @return the RegisterAndPairingResponse with the signed certificate (Base64 DER) and OCRN-A (hex) as challenge, or
     *         null if the self-signed certificate or the ECFP do not verify
     */
    public static RegisterAndPairingResponse caiResponse(Backend.Request request) throws Exception {
        Object registration = Models.get(request.getModel(), "registerAndPairing");
        Object cai = Models.get(registration, "CAIRequest");
        String vin = (String) Models.get(Models.get(registration, "vin"), "theVIN");
        byte[] challenge = bytes(Models.get(cai, "challenge"));
        byte[] ecfp = bytes(Models.get(cai, "ECFP"));
        byte[] encoded = bytes(Models.get(cai, "certificate"));
        X509Certificate selfSigned = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(encoded));
        selfSigned.verify(selfSigned.getPublicKey());

        byte[] ocrnA = ocrnOfSubject(selfSigned);
        if (ocrnA == null) {
            // with immobilizer: OCRN-A from the challenge, the ECFP must be the fingerprint's under the same secret
            ocrnA = CaimanResponders.immobilizer(challenge);
            byte[] fingerprint = MessageDigest.getInstance("SHA-256").digest(encoded);
            byte[] partial = Arrays.copyOfRange(fingerprint, fingerprint.length - IMMO_BLOCK, fingerprint.length);
            if (!Arrays.equals(CaimanResponders.immobilizer(partial), ecfp)) {
                Log.e(LOG_TAG, "the ECFP is not the immobilizer's for the certificate");
                return null;
            }
        }
        byte[] ocrnB = CaimanResponders.immobilizer(ocrnA);
        X500Principal subject = new X500Principal("CN=VIN:" + vin + ", CN=DA:" + DIAGNOSTIC_ADDRESS_CAI
                + ", CN=OCRN:" + Hex.toHexString(ocrnB).toUpperCase());
        X509Certificate client = issue(subject, selfSigned.getPublicKey());

        CertificateType certificate = Models.create(CertificateType.class);
        Models.set(certificate, "certificate",
                byteList(Base64.getEncoder().encode(client.getEncoded())));
        Models.set(certificate, "challenge",
                byteList(Hex.toHexString(ocrnA).getBytes(StandardCharsets.US_ASCII)));
        Models.add(certificate, "service", registrationService(CAI_SERVICE_ID, request));
        Models.add(certificate, "service", ConfigurationAnswers.serviceListService());
        RegisterAndPairingResponse response = Models.create(RegisterAndPairingResponse.class);
        Models.set(response, "certificate", certificate);
        Log.d(LOG_TAG, "CAI: issued " + client.getSubjectX500Principal());
        return response;
    }

    /** @return the test root CA certificate the unit trusts for Backend.HOST */
    public static X509Certificate rootCertificate() throws Exception {
        try (InputStream in = new FileInputStream(new File(Environment.getConfigDirectory(), ROOT_CERT_FILE))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private static X509Certificate issue(X500Principal subject, PublicKey key) throws Exception {
        X509Certificate root = rootCertificate();
        PrivateKey rootKey = KeyFactory.getInstance("EC")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(ROOT_KEY)));
        long now = System.currentTimeMillis();
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(new BigInteger(63, sRandom));
        generator.setIssuerDN(root.getSubjectX500Principal());
        generator.setSubjectDN(subject);
        generator.setNotBefore(new Date(now - 60 * 60 * 1000));
        generator.setNotAfter(new Date(now + VALIDITY_MS));
        generator.setPublicKey(key);
        generator.setSignatureAlgorithm("SHA256withECDSA");
        X509Certificate certificate = generator.generate(rootKey);
        certificate.verify(root.getPublicKey());
        return certificate;
    }

    /** The service the request registered with, its operation at the URL the request came to. */
    private static ServiceType registrationService(String serviceId, Backend.Request request) {
        HttpOperationType operation = Models.create(HttpOperationType.class);
        Models.set(operation, "id", OPERATION_ID);
        Models.set(operation, "url", "https://" + request.header("Host") + request.getPath());
        ServiceType service = Models.create(ServiceType.class);
        Models.set(service, "serviceId", serviceId);
        Models.add(service, "httpOperation", operation);
        return service;
    }

    /** The OCRN-A a self-signed certificate carries ("CN=OCRN:<hex>", unit without immobilizer), or null. */
    private static byte[] ocrnOfSubject(X509Certificate certificate) {
        for (String part : certificate.getSubjectX500Principal().getName().split(",")) {
            part = part.trim();
            if (part.startsWith("CN=OCRN:")) {
                return Hex.decode(part.substring("CN=OCRN:".length()));
            }
        }
        return null;
    }

    private static String pem(X509Certificate certificate) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    private static String path(String url) {
        return java.net.URI.create(url).getPath();
    }

    private static List<Byte> byteList(byte[] bytes) {
        List<Byte> list = new ArrayList<>(bytes.length);
        for (byte b : bytes) {
            list.add(b);
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static byte[] bytes(Object list) {
        List<Byte> bytes = (list instanceof List) ? (List<Byte>) list : new ArrayList<>();
        byte[] array = new byte[bytes.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = bytes.get(i);
        }
        return array;
    }
}
