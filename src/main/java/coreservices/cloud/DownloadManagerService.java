/*
 * Runs the download service: onCreate registers a proxied IDownloadManager under "downloadService"
 * and subscribes to file-download responses on the cloud channel. Callers start jobs through
 * mImpl, which assigns an id, records the job, whitelists its host and starts it. Status, progress
 * and cancel calls look the job up by that id. DownloadJob instances register themselves per
 * request id through the package-private helpers, so an incoming response can be routed back to
 * the job that sent the request.
 */
package coreservices.cloud;

import coreservices.configuration.ConfigurationManagerIntern;
import coreservices.net.URL;
import coreservices.pubsub.Channel;
import coreservices.pubsub.IMessageListener;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.SystemPubSubId;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import mitetec.app.Service;
import mitetec.content.Intent;
import mitetec.content.SharedPreferences;
import mitetec.os.Bundle;
import mitetec.os.IBinder;
import mitetec.os.ServiceManager;
import mitetec.util.Log;

/**
 * DownloadManagerService handles the requests to download update files from remote server.
 */

public class DownloadManagerService extends Service {

    private static final String LOG_TAG = "DownloadManagerService";
    private final String PREFS_DOWNLOAD_MANAGER = "DownloadManager";
    private final String DOWNLOAD_JOB = "DownloadJob";

    private Messenger mMessenger;
    // next download id
    private int mDownloadId = 1; 
    /**
     * Active jobs by download id; filled by startDownloadJob and emptied by removeDownloadJob,
     * which also drops the job's host whitelist entry.
     */
    private final Map<Integer, DownloadJob> mDownloadJobs = new HashMap<Integer, DownloadJob>(); 
    /**
     * Maps a pub/sub publication id to the job waiting for that response; an entry is removed once
     * a response with headers has been handled.
     */
    private final Map<Integer, DownloadJob> mMapRequestIdJob = new HashMap<Integer, DownloadJob>();
    /**
     * Completed download ids with their URLs, kept in insertion order by the LinkedHashMap.
     */
    private final Map<Integer, URL> mMapCompletedDownloadJobs = new LinkedHashMap<Integer, URL>();

    private IBinder mBinder;
    private SharedPreferences mSharedPreferences;
    private final ConfigurationManagerIntern mConfigManager = new ConfigurationManagerIntern(DownloadManagerService.this);
    
    /**
     * Returns the next download id, wrapping back to 1 on overflow.
     * @return The download id to use
     */
    public synchronized int getNextId() {
        // Hands out the current value before incrementing. At Integer.MAX_VALUE the increment
        // wraps to Integer.MIN_VALUE, which is negative, so the counter restarts at 1. Ids are
        // therefore never zero or negative, but they can repeat after a wrap.
        final int ret = mDownloadId;
        mDownloadId++;
        if (mDownloadId < 0) {
            mDownloadId = 1;
        }
        return ret;
    }
    
    private  int startDownloadJob(DownloadJob.RemoteFile dFile, IDownloadListener downloadListener) {
        int downloadId = getNextId();
        DownloadJob downloadJob = new DownloadJob(downloadId, dFile, downloadListener, DownloadManagerService.this, mMessenger);
        // The job is stored before start so that cancel, status and progress lookups can find it
        // as soon as the id is returned.
        mDownloadJobs.put(downloadId, downloadJob);
        // The whitelist entry is keyed by "DownloadJob" plus the id, e.g. "DownloadJob7" for id 7.
        // removeDownloadJob builds the same key to delete it.
        mConfigManager.writeHostNametoWhiteList(dFile.getUrl().getSpec(), DOWNLOAD_JOB + downloadId);
        mConfigManager.sendHostNameToCaiman(dFile.getUrl().getSpec());
        // Starting comes last, so the map entry and the host registration are both in place before
        // the job runs.
        downloadJob.start();
        return downloadId;
    }
    
    private DownloadJob getDownloadJob(int downloadID) {
        DownloadJob downloadJob = mDownloadJobs.get(downloadID);
        return downloadJob;
    }

    @Override
    public void onCreate() {
        mMessenger = new Messenger(DownloadManagerService.this);
        if (null != mMessenger) {
            mSharedPreferences = getSharedPreferences(PREFS_DOWNLOAD_MANAGER, 0);

            // Registering the proxy's binder, not mImpl itself, means every client call goes
            // through DownloadManagerProxy.
            mBinder = new DownloadManagerProxy(mImpl).asBinder();
            ServiceManager.addService("downloadService", mBinder);

            // setup + subscribe response listener
            mResponseListener = new IMessageListener() {
                @Override
                public void onMessage(Channel channel, PubSubId id, Object message, Bundle metadata) {
                    if(SystemPubSubId.Download.FILE_DOWNLOAD_RESP.equals(id)) {
                        Log.d(LOG_TAG, "Received a FILE_DOWNLOOAD_RESPONSE");

                        // The publication id in the metadata is the key used by
                        // setHandlingDownloadJob, which is how the response is matched to its job.
                        int requestId = metadata.getInt("#Meta#PublicationId");
                        DownloadJob downloadJob = getHandlingDownloadJob(requestId);
                        if (null != downloadJob) {
                            @SuppressWarnings("unchecked")
                            Map<String, String> responseHeaders = (Map<String, String>)metadata.getObject("#Meta#ResponseHeaders");
                            if (null != responseHeaders) {
                                byte[] responseBody = (byte[]) message;
                                downloadJob.handleResponse(responseHeaders, responseBody);
                                // The mapping is dropped only after headers were present and the
                                // job handled the response. If the headers are missing, the entry
                                // stays.
                                removeResponseHandler(requestId);
                            } else {
                                Log.e(LOG_TAG, "Response headers are missing in metadata.");
                            }
                        } else {
                            Log.e(LOG_TAG, "There is no DownloadJob to handle request id " + requestId);

                        }
                    }           
                }           
            };
            // Only FILE_DOWNLOAD_RESP is subscribed, yet the listener still checks the id before
            // handling the message.
            mMessenger.subscribe(Channel.CLOUD_CHANNEL, SystemPubSubId.Download.FILE_DOWNLOAD_RESP, mResponseListener);
        } else {
            Log.e(LOG_TAG, "Could not get a valid Messenger reference. Messenger is null.");
            Log.e(LOG_TAG, "DownloadManagerService could not be created.");
        }
    }
    
    @Override
    public void onDestroy() {
        ServiceManager.removeService("downloadService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    
    private IMessageListener mResponseListener;

    private final IDownloadManager mImpl = new IDownloadManager() {
        @Override
        public int startDownload(DownloadJob.RemoteFile dFile, IDownloadListener downloadListener) {
            int downloadID = DownloadManagerService.this.startDownloadJob(dFile, downloadListener);
            return downloadID;
        }

        @Override
        public boolean cancelDownload(int id) {
            DownloadJob downloadJob = DownloadManagerService.this.getDownloadJob(id);
            if (null != downloadJob) {
                // Returns the job's own result. Unknown ids log an error and return false.
                return downloadJob.cancelJob();
            }
            Log.e(LOG_TAG, "No DownloadJob exists with id=" + id);
            return false;
        }

        @Override
        public DownloadStatus getStatus(int id) {
            DownloadJob downloadJob = DownloadManagerService.this.getDownloadJob(id);
            if (null != downloadJob) {
                return downloadJob.getStatus();
            }
            Log.e(LOG_TAG, "No DownloadJob exists with id=" + id);
            // Unknown or already removed ids yield UNKNOWN, matching DownloadManager.getStatus.
            return DownloadStatus.UNKNOWN;
        }

        @Override
        public int getProgress(int id) {
            DownloadJob downloadJob = DownloadManagerService.this.getDownloadJob(id);
            if (null != downloadJob) {
                return downloadJob.getProgress();
            }
            Log.e(LOG_TAG, "No DownloadJob exists with id=" + id);
            // -1 marks an unknown id, distinct from the 0 to 100 progress range.
            return -1;
        }
    };
    /**
     * Get the DownloadJob that handled the http request with the given request Id
     *
     * @param reqId request id
     * @return reference to DownloadJob that handled the request.
     */
    private DownloadJob getHandlingDownloadJob(int reqId) {
        return mMapRequestIdJob.get(reqId);
    }

    /**
     * Stores the DownloadJob that will handled the http request with the given publication Id
     *
     * @param id the id of the request
     * @param downloadJob DownloadJob that handled the request.
     */
     void setHandlingDownloadJob(int id, DownloadJob downloadJob) {
        // A later registration with the same id replaces the earlier job.
        mMapRequestIdJob.put(id, downloadJob);
    }

    /**
     * Removes the DownloadJob registered for the given request id.
     */
     void removeResponseHandler(int requestId) {
        mMapRequestIdJob.remove(requestId);
    }

    void saveSuccessfulDownloadJob(int id, URL url) {
        mMapCompletedDownloadJobs.put(id, url);
    }
    
    void removeDownloadJob(int downloadJobId) {
        mDownloadJobs.remove(downloadJobId);
        // Removing the job by id also removes the whitelist entry under the same "DownloadJob"
        // plus id key written at start.
        mConfigManager.removeHostNameFromWhiteList(DOWNLOAD_JOB + downloadJobId);
    }
}
