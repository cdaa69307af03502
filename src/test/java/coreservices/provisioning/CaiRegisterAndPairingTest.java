package coreservices.provisioning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import coreservices.util.TypeConvertUtils;

import java.security.cert.X509Certificate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.VehiclePeer;
import standins.backend.RegistrationAnswers;
import standins.peer.CaimanResponders;
import standins.peer.Fields;

/**
 * CAI register and pairing (a CAIMAN without CSA secure element answers the CSR request with status 5):
 * the root certificate that RootCertificatesConfig.json names for the registration host goes to the CAIMAN, the
 * immobilizer encrypts the fingerprint of the self-signed certificate, the self-signed certificate and the activation
 * request go out, the immobilizer answers OCRN-B for the backend's challenge, and the CAIMAN takes the signed
 * certificate; then the unit is registered (ModCommunicationState 2).
 */
public class CaiRegisterAndPairingTest {
    private static final long T = ProvisioningRun.TIMEOUT;

    @BeforeClass
    public static void startProgram() throws Exception {
        ProvisioningRun.start(RegistrationAnswers.caiUrl());
        CaimanResponders.setCai(true);
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        ProvisioningRun.stop();
    }

    @Test
    public void registersEndToEndWithTheConfiguredRootCertificate() throws Exception {
        ProvisioningRun.vehicleReady();

        Object setCaCert = VehiclePeer.await("CAIMAN_SET_CA_CERT_REQ", 60000);
        assertNotNull(setCaCert);
        X509Certificate root = CaimanResponders.rootCertificateFor(RegistrationAnswers.caiUrl());
        assertArrayEquals(root.getEncoded(),
                TypeConvertUtils.shortArrayToByteArray((short[]) Fields.get(Fields.get(setCaCert, "caCert"), "data")));
        assertNotNull(VehiclePeer.await("ECFP", T));
        assertNotNull(VehiclePeer.await("CAIMAN_CLIENT_CERT_SELFSIGNED_REQ", T));
        assertNotNull(VehiclePeer.await("CAIMAN_ACTIVATION_REQ", T));
        assertNotNull(VehiclePeer.await("OCRNB", T));
        assertNotNull(VehiclePeer.await("CAIMAN_CLIENT_CERT_SIGNED_REQ", T));
        assertNotNull(VehiclePeer.await("CAIMAN_VERIFY_CLIENT_CERT_REQ", T));
        assertTrue(ProvisioningRun.awaitModCommunicationState(2, T));

        X509Certificate client = CaimanResponders.clientCertificate();
        client.verify(root.getPublicKey());
        String subject = client.getSubjectX500Principal().getName();
        assertTrue(subject, subject.contains("CN=VIN:" + ProvisioningRun.VIN) && subject.contains("CN=DA:75"));
    }
}
