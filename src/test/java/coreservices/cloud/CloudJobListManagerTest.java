package coreservices.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import coreservices.pubsub.PubSubId;

import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.jobmechanismsync.JobListAckRequest;
import domain.backend.mbb.v1.models.coreservices.coreservicecommunication.jobmechanism.jobmechanismsync.JobListRequest;
import domain.backend.mbb.v1.models.keyvaluestore.kvsgetkeyrequest.KvsGetKeyRequest;
import domain.backend.mbb.v1.models.remotelockunlock.rlu.RemoteLockJob;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import mitetec.os.HandlerThread;
import mitetec.os.ServiceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standins.Backend;
import standins.backend.Models;

/**
 * The backend announces jobs (X-NOTIFY: JOBS), the real CloudJobListManager pulls the job list through the
 * cloud pusher, publishes each job to its subscribers and acknowledges the list.
 */
public class CloudJobListManagerTest {

    private static HandlerThread sPublisher;
    private static HandlerThread sSubscriber;

    @BeforeClass
    public static void startCloudPath() throws Exception {
        CloudTestSetup.start("CloudJobListManager");
        CloudTestSetup.waitFor(() -> ServiceManager.getSystemService("cloudJobListManager") != null, 5000);
        sPublisher = CloudTestSetup.thread("publisherService");
        sSubscriber = CloudTestSetup.thread("subscriberService");
    }

    @AfterClass
    public static void stopCloudPath() throws Exception {
        CloudTestSetup.stop();
    }

    @Test
    public void announcedJobsArePulledPublishedAndAcknowledged() throws Exception {
        long jobId = Backend.addJob(new RemoteLockJob());
        BlockingQueue<Object> lockJobs = CloudTestSetup.subscribe(sSubscriber, PubSubId.RemoteLockUnlock.LOCK_JOB);

        // any answer of the backend can tell the unit that jobs wait
        Backend.notifyNext("JOBS");
        CloudTestSetup.publish(sPublisher, "KvsGetKeyRequest", new KvsGetKeyRequest());
        assertNotNull(Backend.await("getKey", 5000));

        Backend.Request pull = Backend.await("getJobList", 5000);
        assertNotNull(pull);
        assertTrue(pull.getModel() instanceof JobListRequest);
        RemoteLockJob job = (RemoteLockJob) lockJobs.poll(5, TimeUnit.SECONDS);
        assertNotNull(job);
        assertEquals(jobId, job.getId());

        Backend.Request ack = Backend.await("acknowledgeJobList", 5000);
        assertNotNull(ack);
        assertTrue(ack.getModel() instanceof JobListAckRequest);
        assertEquals(1L, Models.get(Models.get(ack.getModel(), "jobListAcknowledge"), "jobListId"));
        assertEquals(Arrays.asList(1L), Backend.jobs().acknowledged());
        assertTrue(Backend.jobs().pending().isEmpty());
    }
}
