package coreservices.provisioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.registerandpairingvkms.DeviceRegisteredRequest;

import java.net.URI;
import java.security.cert.X509Certificate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.Backend;
import standins.VehiclePeer;
import standins.backend.Models;
import standins.backend.RegistrationAnswers;
import standins.peer.CaimanResponders;
import standins.peer.Fields;

/**
 * CSA register and pairing: the old client certificate is deleted, the CAIMAN makes the CSR, the activation
 * request goes through the CAIMAN relay to the backend, the issued certificate chain goes back to the CAIMAN, which
 * verifies it; then the unit is registered (ModCommunicationState 2).
 */
public class CsaRegisterAndPairingTest {
    private static final long T = ProvisioningRun.TIMEOUT;

    @BeforeClass
    public static void startProgram() throws Exception {
        ProvisioningRun.start(RegistrationAnswers.csaUrl());
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        ProvisioningRun.stop();
    }

    @Test
    public void registersEndToEnd() throws Exception {
        ProvisioningRun.vehicleReady();

        assertNotNull(VehiclePeer.await("CAIMAN_CLIENT_CERT_DELETE_REQ", 60000));
        Object csr = VehiclePeer.await("CAIMAN_CSR_REQ", T);
        assertEquals(ProvisioningRun.VIN, new String((byte[]) Fields.get(csr, "vin")));
        assertEquals(RegistrationAnswers.csaUrl(),
                new String((byte[]) Fields.get(Fields.get(csr, "registrationUrl"), "data")));
        assertNotNull(VehiclePeer.await("CAIMAN_ACTIVATION_REQ", T));

        Backend.Request registration = Backend.await(URI.create(RegistrationAnswers.csaUrl()).getPath(), T);
        assertTrue(registration.getModel() instanceof DeviceRegisteredRequest);
        assertTrue(((String) Models.get(Models.get(registration.getModel(), "registerAndPairingVkms"),
                "CSRContainer")).length() > 0);

        assertNotNull(VehiclePeer.await("CAIMAN_CLIENT_CERT_CHAIN_REQ", T));
        assertNotNull(VehiclePeer.await("CAIMAN_VERIFY_CLIENT_CERT_REQ", T));
        assertTrue(ProvisioningRun.awaitModCommunicationState(2, T));

        X509Certificate client = CaimanResponders.clientCertificate();
        client.verify(RegistrationAnswers.rootCertificate().getPublicKey());
        assertEquals("CN=VIN:" + ProvisioningRun.VIN, client.getSubjectX500Principal().getName());
    }
}
