// Stand-in for the unit's apps that download files through the download service (the update apps), as they call it
// through DownloadManager: a line "app download <url> <file>" starts the download of the URL to the file; the
// download's progress and result, as its DownloadListener gets them, are logged.
package standins.apps;

import coreservices.cloud.DownloadListener;
import coreservices.cloud.DownloadManager;
import coreservices.net.URL;

import java.io.File;

import mitetec.util.Log;

import standins.VehiclePeer;

public final class DownloadApp {
    private static final String LOG_TAG = "DownloadApp";

    private DownloadApp() {
    }

    public static void install() {
        VehiclePeer.command("app download", words -> {
            int id = new DownloadManager().startDownload(new URL(words[0]), new File(words[1]), sListener);
            Log.i(LOG_TAG, "download " + id + " of " + words[0] + " to " + words[1] + " started");
        });
    }

    private static final DownloadListener sListener = new DownloadListener() {
        @Override
        public void onDownloadCompleted(int downloadRequestID) {
            Log.i(LOG_TAG, "download " + downloadRequestID + " completed");
        }

        @Override
        public void onProgressUpdate(int downloadRequestID, int progress) {
            Log.i(LOG_TAG, "download " + downloadRequestID + " at " + progress + " %");
        }

        @Override
        public void onDownloadFailed(int downloadRequestID, DownloadManager.DownloadError downloadError) {
            Log.i(LOG_TAG, "download " + downloadRequestID + " failed: " + downloadError);
        }
    };
}
