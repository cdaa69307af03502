package coreservices.provisioning;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.certificate.RegisterAndPairingResponse;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.Backend;
import standins.VehiclePeer;
import standins.backend.Models;
import standins.backend.RegistrationAnswers;
import standins.peer.CaimanResponders;

/**
 * CAI register and pairing when the backend answers a challenge that is not the immobilizer's OCRN-A: the
 * unit does not ask the immobilizer for OCRN-B nor hand the certificate to the CAIMAN, and retries as after a backend
 * error (after the 2 s of the back-off, not the 30 s of an internal error).
 */
public class CaiWrongChallengeTest {
    private static final long T = ProvisioningRun.TIMEOUT;
    private static final String PATH = URI.create(RegistrationAnswers.caiUrl()).getPath();

    @BeforeClass
    public static void startProgram() throws Exception {
        ProvisioningRun.start(RegistrationAnswers.caiUrl());
        CaimanResponders.setCai(true);
        Backend.handle(PATH, request -> {
            RegisterAndPairingResponse response = RegistrationAnswers.caiResponse(request);
            List<Byte> challenge = new ArrayList<>();
            for (byte b : "00112233445566778899aabbccddeeff".getBytes()) {
                challenge.add(b);
            }
            Models.set(Models.get(response, "certificate"), "challenge", challenge);
            return Backend.Reply.model(request, response);
        });
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        ProvisioningRun.stop();
    }

    @Test
    public void wrongChallengeIsABackendError() throws Exception {
        ProvisioningRun.vehicleReady();

        assertNotNull(Backend.await(PATH, 60000));
        long answered = System.currentTimeMillis();
        assertNotNull(Backend.await(PATH, 10000));
        assertTrue(System.currentTimeMillis() - answered >= 1500);
        assertNull(VehiclePeer.await("OCRNB", 0));
        assertNull(VehiclePeer.await("CAIMAN_CLIENT_CERT_SIGNED_REQ", 0));
        assertFalse(ProvisioningRun.awaitModCommunicationState(2, 1000));
    }
}
