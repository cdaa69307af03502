package coreservices.configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import coreservices.mqtt.IMqttService;
import coreservices.util.TypeConvertUtils;

import domain.backend.mbb.v1.models.core.proto.ResultV1M0B1.Result;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.clientcertificates.updatetruststorejob.UpdateTruststoreJob;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.powermanagementconf.announcestopmoderequest.StopModeReasonType;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.powermanagementconf.powermanagementconfsync.AnnounceStopModeRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseCollectionType;
import domain.backend.mbb.v1.models.tptruststore_v1.proto.TptruststoreV1StatusV1M0B0.Status;
import domain.javasystem.v1.models.CaimanString;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import mitetec.os.Environment;
import mitetec.os.ServiceManager;

import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standins.Backend;
import standins.Broker;
import standins.MqttBackend;
import standins.VehiclePeer;
import standins.backend.ConfigurationAnswers;
import standins.backend.Models;
import standins.backend.RegistrationAnswers;
import standins.backend.SystemConfigurationAnswers;
import standins.backend.TrustStoreAnswers;
import standins.peer.CaimanMqttResponders;
import standins.peer.Fields;
import standins.peer.ModemResponders;
import standins.peer.PowerResponders;
import standins.peer.TrustStoreResponders;
import standins.peer.VkmsResponders;

/**
 * SystemConfigurationService in the running program, registered with the backend stand-in: the stop mode
 * the vehicle announces reaches the backend; a DLC download runs challenge, download and feedback through the VKMS of
 * the system peer, and a container over the size limit is refused; a CAI trust store job (the unit registers with
 * CAI) saves the backend's new root certificate and restarts the register and pairing, which hands it to the CAIMAN;
 * the third-party trust store job the backend publishes over MQTT (the broker and the CAIMAN's forwarding to it
 * running) makes the unit download the backend's root certificate container, apply it through the CAIMAN, report
 * success and put the container's time into its installed base, and again after a job that the backend answered with
 * 204; the VKMS DLC update job over MQTT runs the DLC with the backend's key data to the VKMS.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemConfigurationServiceTest {
    private static final long T = OnlineRun.TIMEOUT;

    @BeforeClass
    public static void startProgram() throws Exception {
        OnlineRun.start(false, true);
        Broker.start();
        CaimanMqttResponders.install();
        TrustStoreResponders.install();
        TrustStoreAnswers.install();
        OnlineRun.vehicleReady();
        OnlineRun.awaitOnline();
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        OnlineRun.stop();
        Broker.stop();
    }

    @Test
    public void a_stopModeAnnouncementReachesTheBackend() throws Exception {
        VehiclePeer.send("AnnounceStopMode", VehiclePeer.model("AnnounceStopMode", "value", 1, "state", 0));
        Backend.Request request = Backend.await("AnnounceStopModeRequest", T);
        assertNotNull(request);
        assertTrue(request.getModel() instanceof AnnounceStopModeRequest);
        assertEquals(StopModeReasonType._24hBudgetExpired,
                Models.get(Models.get(request.getModel(), "announceStopModeRequest"), "stopModeReason"));
    }

    @Test
    public void b_dlcRunsChallengeDownloadAndFeedbackThroughVkms() throws Exception {
        int counter = VkmsResponders.trainingCounter();
        downloadDlc();

        assertNotNull(Backend.await("VkmsDlcChallengeRequest", T));
        byte[] challenge = (byte[]) Fields.get(VehiclePeer.await("VKMS_GET_IDENTITY_HASH_JREQ", T), "fazitChallenge");
        Backend.Request dlcRequest = Backend.await("VkmsDlcRequest", T);
        assertNotNull(dlcRequest);
        Object dlc = Models.get(dlcRequest.getModel(), "vkmsDlcRequest");
        assertEquals(Hex.toHexString(challenge).toUpperCase(), Models.get(dlc, "fazitChallenge"));
        assertEquals(VkmsResponders.fazitId(), Models.get(Models.get(dlc, "vkmsCommon"), "fazitIdString"));
        assertEquals(Hex.toHexString(VkmsResponders.identityHash(challenge)).toUpperCase(),
                Models.get(Models.get(dlc, "vkmsCommon"), "identityHash"));

        assertNotNull(VehiclePeer.await("VKMS_HANDLE_DLC_JREQ", T));
        Object feedback = feedback();
        assertEquals(VkmsResponders.RETURN_OK, Models.get(feedback, "ecuReturnCode"));
        assertEquals(0L, ((Number) Models.get(feedback, "ecuReturnCodeClass")).longValue());
        // the VKMS took the container: the feedback reports its new PSS hash and training counter
        assertEquals(counter + 1, VkmsResponders.trainingCounter());
        assertEquals(counter + 1, ((Number) Models.get(feedback, "ecuCount")).intValue());
        assertEquals(Hex.toHexString(VkmsResponders.sha256(VkmsResponders.container())).toUpperCase(),
                Models.get(Models.get(feedback, "vkmsCommon"), "pssHash"));
        assertNotNull(VehiclePeer.await("VKMS_REMOTE_UPDATE_STOP_JREQ", T));
    }

    @Test
    public void c_containerOverTheSizeLimitIsRefused() throws Exception {
        byte[] held = VkmsResponders.container();
        SystemConfigurationAnswers.setDlcKeyData(new byte[3943]);
        VehiclePeer.clear("VKMS_HANDLE_DLC_JREQ");
        downloadDlc();

        assertNotNull(Backend.await("VkmsDlcRequest", T));
        Object feedback = feedback();
        assertEquals("VKMS_ERR_DLC_MALFORMATTED", Models.get(feedback, "ecuReturnCode"));
        assertEquals(4L, ((Number) Models.get(feedback, "ecuReturnCodeClass")).longValue());
        assertNull(VehiclePeer.await("VKMS_HANDLE_DLC_JREQ", 500));
        assertArrayEquals(held, VkmsResponders.container());
        assertNotNull(VehiclePeer.await("VKMS_REMOTE_UPDATE_STOP_JREQ", T));
    }

    @Test
    public void c_tptTruststoreJobOverMqttAppliesTheContainerAndReportsSuccess() throws Exception {
        MqttBackend backend = MqttBackend.start();
        // the unit connected with the MQTT configuration of its service list and reported itself online
        assertNotNull("unit not online over MQTT", backend.await("+/presence_v1/updateVehicleState", 2 * T));
        String topic = ((IMqttService) ServiceManager.getSystemServiceInterfaceEx("mqttService"))
                .routeForPubSubTopic("TPTNotifyJob").getSubscribeTopic();
        X509Certificate root = newRootCertificate();
        byte[] container = TrustStoreAnswers.setRootCertificates(root);
        // the stop mode announced before made it disconnect: the system is on again (power master), and the backend
        // sends the job until the unit, connected again (each service on its own), acknowledges its reception
        PowerResponders.setPowerState(2, 0);
        MqttBackend.Received ack = null;
        String messageId = null;
        for (long end = System.currentTimeMillis() + 2 * T; ack == null && System.currentTimeMillis() < end; ) {
            messageId = backend.publish(topic, null, 4711);
            ack = backend.await(topic + "/result", 2000);
        }
        assertNotNull("no reception result", ack);
        assertEquals(messageId, ((Result) ack.payload("Result_V1M0B1")).getMessageId());

        assertNotNull(Backend.await("TPTDownloadRCCRequest", T));
        Object apply = VehiclePeer.await("CAIMAN_TRUSTSTORE_UPDATE_JOB_REQ", T);
        assertNotNull("container not handed to the CAIMAN", apply);
        assertArrayEquals(container, TypeConvertUtils.shortArrayToByteArray((short[]) Fields.get(apply, "data")));
        Backend.Request status = Backend.await("TPTDownloadRCCStatus", T);
        assertNotNull("no status", status);
        assertEquals(root, TrustStoreResponders.trustStore().get(0));
        assertEquals("PUT", status.getMethod());
        // (SUCCESS is the protobuf default: the body is empty)
        assertEquals(Status.StatusCodeType.STATUSCODETYPE_SUCCESS, Status.parseFrom(status.getBody()).getStatusCode());
        // the CAIMAN gives the time of the container (its newest certificate), which the installed base PUT carries
        String time = root.getNotBefore().toInstant().toString();
        assertTrue("no installed base with the trust store's time", ProgramRun.until(T, () -> {
            InstalledBaseCollectionType installedBase = ConfigurationAnswers.getInstalledBase();
            return installedBase != null && time.equals(installedBase.getInstalledBase().get(0).getVersionNumbers()
                    .getVersionNumber().get(0).getValue().get(0).getPrimitiveTypeValue());
        }));

        // a job the backend answers with 204 (nothing new) ends that update, the next one is applied again
        Backend.errorOnce("downloadRCC", 204);
        assertNotNull("no download", downloadAfterJob(backend, topic, 4713));
        X509Certificate next = newRootCertificate();
        container = TrustStoreAnswers.setRootCertificates(next);
        assertNotNull("no download after the 204", downloadAfterJob(backend, topic, 4714));
        apply = VehiclePeer.await("CAIMAN_TRUSTSTORE_UPDATE_JOB_REQ", T);
        assertNotNull("container after the 204 not handed to the CAIMAN", apply);
        assertArrayEquals(container, TypeConvertUtils.shortArrayToByteArray((short[]) Fields.get(apply, "data")));
        assertNotNull(Backend.await("TPTDownloadRCCStatus", T));
        assertEquals(next, TrustStoreResponders.trustStore().get(0));
    }

    @Test
    public void c_tptTruststoreStorageErrorEndsTheUpdate() throws Exception {
        MqttBackend backend = MqttBackend.start();
        String topic = ((IMqttService) ServiceManager.getSystemServiceInterfaceEx("mqttService"))
                .routeForPubSubTopic("TPTNotifyJob").getSubscribeTopic();
        TrustStoreAnswers.setRootCertificates(newRootCertificate());
        // the CAIMAN cannot store the container (status 45, which the MBB status has no value for)
        VehiclePeer.clear("CAIMAN_TRUSTSTORE_UPDATE_JOB_REQ");
        VehiclePeer.respond("CAIMAN_TRUSTSTORE_UPDATE_JOB_REQ", (id, request) ->
                VehiclePeer.send("CAIMAN_TRUSTSTORE_UPDATE_JOB_RESP", VehiclePeer.model("CAIMAN_TRUSTSTORE_UPDATE_JOB_RESP",
                        "status", 45, "containerId", new CaimanString(0, new byte[0]))));
        try {
            assertNotNull("no download", downloadAfterJob(backend, topic, 4715));
            assertNotNull(VehiclePeer.await("CAIMAN_TRUSTSTORE_UPDATE_JOB_REQ", T));
        } finally {
            TrustStoreResponders.install();
        }
        // that update is over: the next job is downloaded again
        assertNotNull("no download after the storage error", downloadAfterJob(backend, topic, 4716));
        assertNotNull(VehiclePeer.await("CAIMAN_TRUSTSTORE_UPDATE_JOB_REQ", T));
        assertNotNull(Backend.await("TPTDownloadRCCStatus", T));
    }

    /** Sends the job until the unit downloads the container (a job that comes while an update runs is ignored). */
    private static Backend.Request downloadAfterJob(MqttBackend backend, String topic, long jobId) throws Exception {
        Backend.Request download = null;
        for (long end = System.currentTimeMillis() + T; download == null && System.currentTimeMillis() < end; ) {
            backend.publish(topic, null, jobId);
            download = Backend.await("TPTDownloadRCCRequest", 2000);
        }
        return download;
    }

    @Test
    public void c_vkmsDlcUpdateJobOverMqttRunsTheDlcToTheVkms() throws Exception {
        byte[] keyData = {1, 2, 3, 4};
        SystemConfigurationAnswers.setDlcKeyData(keyData);
        VehiclePeer.clear("VKMS_HANDLE_DLC_JREQ");
        String topic = ((IMqttService) ServiceManager.getSystemServiceInterfaceEx("mqttService"))
                .routeForPubSubTopic("VkmsDlcUpdateJob").getSubscribeTopic();
        MqttBackend.start().publish(topic, null, 4712);

        assertNotNull("no DLC for the VKMS", VehiclePeer.await("VKMS_HANDLE_DLC_JREQ", T));
        assertEquals(VkmsResponders.RETURN_OK, Models.get(feedback(), "ecuReturnCode"));
        // the VKMS holds the backend's container: the challenge followed by the key data
        byte[] container = VkmsResponders.container();
        assertArrayEquals(keyData, Arrays.copyOfRange(container, container.length - keyData.length, container.length));
    }

    @Test
    public void d_caiTruststoreUpdateSavesTheRootCertificateAndRestartsRegistration() throws Exception {
        File data = Environment.getDataDirectory();
        X509Certificate old = certificate(new File(data, RegistrationAnswers.ROOT_CERT_FILE));
        X509Certificate root = newRootCertificate();
        String relativeUrl = "/truststore/v1/roots/mbb";
        UpdateTruststoreJob job = Models.create(UpdateTruststoreJob.class);
        Models.set(job, "registerAndPairingURI", RegistrationAnswers.caiUrl());
        Models.set(job, "truststoreURLServiceID", "truststore_v1");
        Models.set(job, "truststoreURLRelativeURL", relativeUrl);
        Models.set(job, "caCertSignature", Hex.toHexString(root.getSignature()));
        VehiclePeer.clear("CAIMAN_SET_CA_CERT_REQ");

        // a certificate other than the one whose signature the job names is not taken
        SystemConfigurationAnswers.setTruststore(relativeUrl, newRootCertificate().getEncoded());
        Backend.addJob(job);
        ModemResponders.receiveSms("+491711234567", "jobs");
        assertNotNull(Backend.await("CAIGetUpdateTrustStore", T));
        Thread.sleep(2000);
        assertEquals(old, certificate(new File(data, RegistrationAnswers.ROOT_CERT_FILE)));

        SystemConfigurationAnswers.setTruststore(relativeUrl, root.getEncoded());
        Backend.addJob(job);
        // the backend wakes the unit by SMS to fetch its jobs
        ModemResponders.receiveSms("+491711234567", "jobs");

        assertNotNull(Backend.await("CAIGetUpdateTrustStore", T));
        // the register and pairing starts again and gives the CAIMAN the new root certificate
        Object setCaCert = VehiclePeer.await("CAIMAN_SET_CA_CERT_REQ", 2 * T);
        assertNotNull("register and pairing restarted", setCaCert);
        assertArrayEquals(root.getEncoded(), TypeConvertUtils.shortArrayToByteArray(
                (short[]) Fields.get(Fields.get(setCaCert, "caCert"), "data")));
        // it is stored in place of the old one, which is kept
        assertEquals(root, certificate(new File(data, RegistrationAnswers.ROOT_CERT_FILE)));
        assertEquals(old, certificate(new File(data, RegistrationAnswers.ROOT_CERT_FILE.replace(".pem", "_old.pem"))));
    }

    /** Asks for a DLC download as the provisioning does, through the service's binder. */
    private static void downloadDlc() {
        ISystemConfiguration systemConfiguration = (ISystemConfiguration) ServiceManager
                .getSystemService("systemConfigurationService").queryInterface("coreservices.cloud.ISystemConfiguration");
        systemConfiguration.downloadDLC();
    }

    private static Object feedback() throws InterruptedException {
        Backend.Request request = Backend.await("VkmsDlcStatusFeedbackRequest", T);
        assertNotNull(request);
        return Models.get(request.getModel(), "vkmsDlcStatusFeedbackRequest");
    }

    private static X509Certificate certificate(File file) throws Exception {
        if (!file.exists()) {
            file = new File(Environment.getConfigDirectory(), file.getName());
        }
        try (InputStream in = new FileInputStream(file)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** A new self-signed root CA certificate of the backend. */
    private static X509Certificate newRootCertificate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair keys = generator.generateKeyPair();
        X500Principal subject = new X500Principal("CN=MOS Test Root CA 2, O=Test Only");
        long now = System.currentTimeMillis();
        X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
        certificate.setSerialNumber(BigInteger.valueOf(now));
        certificate.setIssuerDN(subject);
        certificate.setSubjectDN(subject);
        certificate.setNotBefore(new Date(now - 60000));
        certificate.setNotAfter(new Date(now + 365L * 24 * 60 * 60 * 1000));
        certificate.setPublicKey(keys.getPublic());
        certificate.setSignatureAlgorithm("SHA256withECDSA");
        return certificate.generate(keys.getPrivate());
    }
}
