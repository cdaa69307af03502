package coreservices.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import coreservices.net.URL;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import mitetec.os.ServiceManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standins.Backend;

/**
 * Issue 11: the real DownloadManagerService asks the file's size (HEAD) and downloads it in HTTP ranges through the
 * cloud pusher; the destination file gets the whole file. Issue 34: a file the backend does not serve is answered 404,
 * which the cloud pusher retries with its back-off (the download goes on); it runs last, as the back-off of the
 * download requests holds the other downloads back too.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadManagerServiceTest {

    @BeforeClass
    public static void startCloudPath() throws Exception {
        CloudTestSetup.start("DownloadManagerService");
        CloudTestSetup.waitFor(() -> ServiceManager.getSystemService("downloadService") != null, 5000);
    }

    @AfterClass
    public static void stopCloudPath() throws Exception {
        CloudTestSetup.stop();
    }

    @Test
    public void a_downloadWritesTheWholeFileFromSeveralRanges() throws Exception {
        byte[] content = new byte[600000];
        new Random(11).nextBytes(content);
        File remote = Files.createTempFile("remote", ".bin").toFile();
        Files.write(remote.toPath(), content);
        File destination = new File(Files.createTempDirectory("download").toFile(), "update.bin");
        Backend.serveFile("/files/update.bin", remote);

        assertEquals("completed", download("/files/update.bin", destination));
        assertArrayEquals(content, Files.readAllBytes(destination.toPath()));
        List<String> requests = new ArrayList<>();
        for (Backend.Request request : Backend.requests("/files/update.bin")) {
            requests.add(request.getMethod() + " " + request.header("Range"));
        }
        assertEquals(4, requests.size());
        assertEquals("HEAD null", requests.get(0));
        assertTrue(requests.contains("GET bytes=0-249123"));
        assertTrue(requests.contains("GET bytes=498248-599999"));
    }

    @Test
    public void z_unservedFileIsAskedForAgainAfterTheBackoff() throws Exception {
        BlockingQueue<String> results = new ArrayBlockingQueue<>(1);
        start("/files/none.bin", new File(Files.createTempDirectory("download").toFile(), "none.bin"), results);

        assertNotNull(Backend.await("/files/none.bin", 10000));
        // 404 is retried (HttpStatusCodeHandler), first after 2 s (CloudQueueConfig.json)
        assertNotNull("not asked again", Backend.await("/files/none.bin", 30000));
        assertNull("the download ended", results.poll());
    }

    /** Downloads the backend's path to the file as an app does; returns how the listener heard it end. */
    private static String download(String path, File destination) throws Exception {
        BlockingQueue<String> results = new ArrayBlockingQueue<>(1);
        start(path, destination, results);
        return results.poll(10, TimeUnit.SECONDS);
    }

    private static void start(String path, File destination, BlockingQueue<String> results) throws Exception {
        new DownloadManager().startDownload(new URL("https://" + Backend.HOST + path), destination,
                new DownloadListener() {
                    @Override
                    public void onDownloadCompleted(int downloadRequestID) {
                        results.add("completed");
                    }

                    @Override
                    public void onProgressUpdate(int downloadRequestID, int progress) {
                    }

                    @Override
                    public void onDownloadFailed(int downloadRequestID, DownloadManager.DownloadError downloadError) {
                        results.add("failed " + downloadError);
                    }
                });
    }
}
