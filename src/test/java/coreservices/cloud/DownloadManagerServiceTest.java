package coreservices.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
 * The real DownloadManagerService asks the file's size (HEAD) and downloads it in HTTP ranges through the
 * cloud pusher; the destination file gets the whole file. A file the backend does not serve is answered 404,
 * which the cloud pusher retries once after its back-off, then the download ends in the code's error for it; it runs
 * last, as the back-off of the download requests holds the other downloads back too.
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
    public void z_unservedFileFailsAfterOneRetryAndLeavesNoFile() throws Exception {
        // the backend answers 404, asked once more after the back-off (maxRetries of CloudMessageConfig.json)
        File destination = new File(Files.createTempDirectory("download").toFile(), "none.bin");
        assertEquals("failed BAD_REQUEST", download("/files/none.bin", destination));
        assertEquals(2, Backend.requests("/files/none.bin").size());
        // the job tells the listener first and deletes its file right after
        CloudTestSetup.waitFor(() -> !destination.exists(), 2000);
    }

    /** Downloads the backend's path to the file as an app does; returns how the listener heard it end. */
    private static String download(String path, File destination) throws Exception {
        BlockingQueue<String> results = new ArrayBlockingQueue<>(1);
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
        return results.poll(10, TimeUnit.SECONDS);
    }
}
