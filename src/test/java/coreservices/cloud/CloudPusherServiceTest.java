package coreservices.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import coreservices.pubsub.PublicationReport;
import coreservices.pubsub.SystemPubSubId;
import coreservices.util.BackendUtil;

import domain.backend.mbb.v1.models.coreservices.coreservicemanagement.servicemanagement.installedbase.InstalledBaseGetRequest;
import domain.backend.mbb.v1.models.keyvaluestore.kvsgetkeyrequest.KvsGetKeyRequest;
import domain.backend.mbb.v1.models.keyvaluestore.kvsgetkeyrequest.KvsGetKeyRequestType;
import domain.backend.mbb.v1.models.keyvaluestore.kvsgetkeyresponse.KvsGetKeyResponse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import mitetec.os.HandlerThread;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.Backend;

/**
 * Messages published on the cloud channel go through the real CloudPusherService to the backend stand-in
 * as encoded HTTP requests; answers, retries and status-code handlers as the queue and message configuration say.
 */
public class CloudPusherServiceTest {

    private static HandlerThread sPublisher;
    private static HandlerThread sSubscriber;

    @BeforeClass
    public static void startCloudPath() throws Exception {
        CloudTestSetup.start();
        sPublisher = CloudTestSetup.thread("publisherService");
        sSubscriber = CloudTestSetup.thread("subscriberService");
    }

    @AfterClass
    public static void stopCloudPath() throws Exception {
        CloudTestSetup.stop();
    }

    @Before
    public void resetBackend() {
        Backend.reset();
    }

    @Test
    public void requestReachesBackendEncodedAndAnswerComesBack() throws Exception {
        BlockingQueue<Object> answers = CloudTestSetup.subscribe(sSubscriber, SystemPubSubId.getPubSubIdForString("KvsGetKeyResponse"));
        BlockingQueue<Object[]> reports = CloudTestSetup.publish(sPublisher, "KvsGetKeyRequest", kvsGetKey("seatPosition"));

        Backend.Request request = Backend.await("getKey", 5000);
        assertNotNull(request);
        assertEquals("POST", request.getMethod());
        assertEquals("/onlinekvs_v1/getKey", request.getPath());
        assertEquals("application/vnd.vwg.mbb.kvsGetKeyRequest_v1_0_0+xml", request.header("Content-Type"));
        assertEquals("x-exi", request.header("Content-Encoding"));
        assertEquals(Backend.HOST, request.header("Forwarded"));
        assertEquals(kvsGetKey("seatPosition"), BackendUtil.parseExiData(request.getBody(), "kvsGetKeyRequest_v1_0_0", "test", false));

        Object[] report = reports.poll(5, TimeUnit.SECONDS);
        assertEquals("success", report[0]);
        assertEquals(200, ((PublicationReport) report[1]).getErrorCode());
        KvsGetKeyResponse answer = (KvsGetKeyResponse) answers.poll(5, TimeUnit.SECONDS);
        assertEquals("seatPosition", answer.getKvsGetKeyResponse().getKeyName());
        assertEquals("user-1", answer.getKvsGetKeyResponse().getUserId());
    }

    @Test
    public void serverErrorIsRetriedAfterTheQueueDelay() throws Exception {
        Backend.errorOnce("getKey", 500);
        BlockingQueue<Object[]> reports = CloudTestSetup.publish(sPublisher, "KvsGetKeyRequest", kvsGetKey("mirrorPosition"));

        Backend.Request first = Backend.await("getKey", 5000);
        assertNotNull(first);
        long failedAt = System.currentTimeMillis();
        // CloudQueueConfig.json: the default queue's first retry comes after 2 s
        Backend.Request retry = Backend.await("getKey", 6000);
        assertNotNull(retry);
        assertTrue(System.currentTimeMillis() - failedAt >= 1800);
        assertEquals(first.getModel(), retry.getModel());
        Object[] report = reports.poll(5, TimeUnit.SECONDS);
        assertEquals("success", report[0]);
    }

    @Test
    public void notFoundGoesThroughTheMessageStatusCodeHandler() throws Exception {
        // InstalledBaseGetRequestStatusCodeHandler: 404 is not retried, the publisher gets the error
        Backend.errorOnce("getServiceList", 404);
        BlockingQueue<Object[]> reports = CloudTestSetup.publish(sPublisher, "InstalledBaseGetRequest", new InstalledBaseGetRequest());

        assertNotNull(Backend.await("getServiceList", 5000));
        Object[] report = reports.poll(5, TimeUnit.SECONDS);
        assertEquals("error", report[0]);
        assertEquals(404, ((PublicationReport) report[1]).getErrorCode());
        assertNull(Backend.await("getServiceList", 3000));
    }

    private static KvsGetKeyRequest kvsGetKey(String keyName) {
        KvsGetKeyRequestType type = new KvsGetKeyRequestType();
        type.setKeyName(keyName);
        type.setUserId("user-1");
        KvsGetKeyRequest request = new KvsGetKeyRequest();
        request.setKvsGetKeyRequest(type);
        return request;
    }
}
