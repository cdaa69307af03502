package coreservices.cloud;

import coreservices.cloud.DownloadManager.DownloadError;
import coreservices.net.Http;
import coreservices.net.URL;
import coreservices.pubsub.Channel;
import coreservices.pubsub.ChannelIntern;
import coreservices.pubsub.IMessageListener;
import coreservices.pubsub.MessageListener;
import coreservices.pubsub.MessageObservable;
import coreservices.pubsub.MessageObserver;
import coreservices.pubsub.Messenger;
import coreservices.pubsub.PubSubId;
import coreservices.pubsub.PublicationReport;
import coreservices.pubsub.SystemPubSubId;

import domain.javasystem.v1.models.OruflasherExitTransferRespds;
import domain.javasystem.v1.models.OruflasherRequestDownloadReqds;
import domain.javasystem.v1.models.OruflasherRequestDownloadRespds;
import domain.javasystem.v1.models.OruflasherTransferDataReqds;
import domain.javasystem.v1.models.OruflasherTransferDataRespds;
import domain.vehicle.v1.models.StatefulBool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import mitetec.os.Bundle;
import mitetec.os.Handler;
import mitetec.os.RemoteException;
import mitetec.util.Log;

import org.eclipse.jetty.http.HttpHeader;

/**
 * Helper class to process downloads in a {@link DownloadManagerService}.
 *
 */
class DownloadJob {

    private static final String LOG_TAG = "DownloadJob"; //$NON-NLS-1$

    /**
     *  Maximum number of bytes requested with one range request.
     */
    private final int DOWNLOAD_MAX_BYTES = 249124;
    /*
     *  Maximum time in milliseconds to wait for Osal response
     */
    private final int OSAL_COMM_TIMEOUT = 65000; //65 seconds
    /**
     * Listener that is informed about changes in the download progress.
     */
    private IDownloadListener mDownloadListener;

    /**
     * The {@link Messenger} belonging to the {@link DownloadManagerService} that handles this job.
     */
    private Messenger mMessenger;

    /**
     * The {@link DownloadManagerService} that handles this job.
     */
    private final DownloadManagerService mDownloadManager;

    /**
     * The {@link DownloadRequestObserver} of the {@link MessageObservable} of the current request.
     */
    private DownloadRequestObserver mDownloadRequestObserver = null;

    /**
     * The {@link MessageObservable} of the current request.
     */
    private MessageObservable mDownloadRequestObservable = null;

    /**
     * The handler for the message queue of this thread.
     */
    private final Handler mHandler;

    /**
     * Indication to interpreter next arrived HTTP response as answer to range request or
     * as answer to content length request.
     */
   private boolean mWaitForContentLengthResponse;

   /**
    * Indication that a HTTP response is expected. Is used to prevent duplicate download requests
    * and corresponding responses.
    */
   private boolean mWaitingForHttpResponse;

   private int mCurrentRequestId;

    /**
     * Value of the external download ID which is coming from application.
     */
    private final int mDownloadId;

    /**
     * Current status of the download job.
     */
    private DownloadStatus mDownloadStatus;

    /**
     * File which to be downloaded.
     */
    private RemoteFile mDownloadFile;

    /**
     * Total size of the download in bytes.
     */
    private long mTotalDownloadSize;

    /**
     * Current download progress in percentage.
     */
    private int mProgress;

    /**
     * Number of bytes currently downloaded.
     */
    private long mCurrentDownloadedBytes;

    /**
     * Store the byte range that is currently downloaded
     */
    private long mCurrentRangeStartIndex;
    private long mCurrentRangeEndIndex;

    /**
     * OSAL important variables
     */
    private boolean mIsOsalReady = false;
    private long mLastSequenceNumber;
    private ByteArrayInputStream mCurrentHttpPayload;
    /**
     * If response is not received within the waiting time then terminate the download
     */
    private OsalTimeoutTask mTimeoutThread;

    DownloadJob(int downloadId, RemoteFile dFile, IDownloadListener downloadListener,
            DownloadManagerService downloadManager, Messenger messenger) {
        mDownloadListener = downloadListener;
        mDownloadManager = downloadManager;
        mMessenger = messenger;
        mHandler = new Handler();
        mWaitForContentLengthResponse = true;
        mWaitingForHttpResponse = false;
        mDownloadId = downloadId;
        mDownloadStatus = DownloadStatus.QUEUED;
        mDownloadFile = dFile;

        if(mDownloadFile.getFileType() == RemoteFile.DOWNLOAD_FILE_TYPE.NORMAL_FILE) {
            if (null == mDownloadFile.getDestination()) {
                Log.e(LOG_TAG, "No destination file provided"); //$NON-NLS-1$
                mDownloadStatus = DownloadStatus.FAILED;
                handleDownloadFailed(DownloadError.DEST_FILE_WRITE_ERROR);
            } else {
                try {
                    //will delete, if it exists
                    mDownloadFile.getDestination().delete();
                    mDownloadFile.getDestination().createNewFile();
                } catch (IOException ex) {
                    Log.e(LOG_TAG, "Could not create destination file" + mDownloadFile.getDestination().getAbsolutePath(), ex); //$NON-NLS-1$
                    mDownloadStatus = DownloadStatus.FAILED;
                    handleDownloadFailed(DownloadError.DEST_FILE_WRITE_ERROR);
                }
            }
        }
    }

    /**
     * Returns if Clamp15 is in state ON
     * @return true, if Clamp15 has a valid state and is ON
     */
    private boolean isClamp15On() {
        StatefulBool clamp15 = (StatefulBool) mMessenger.get(Channel.VEHICLE_CHANNEL, PubSubId.Vehicle.CLAMP_15);
        // State 0 marks a valid value. A null value or any other state counts as OFF, so an ORU
        // job then starts PAUSED.
        return (null != clamp15 && 0 == clamp15.getState() ? clamp15.getValue() : false);
    }

    /**
     * Starts a new download job.
     */
    void start() {
        if(mDownloadFile.getFileType() == RemoteFile.DOWNLOAD_FILE_TYPE.ORU_FILE) {
            if (isClamp15On()) {
                mDownloadStatus = DownloadStatus.RUNNING;
            } else {
                mDownloadStatus = DownloadStatus.PAUSED;
            }

            mMessenger.subscribe(ChannelIntern.ORU_FLASHER_CHANNEL,
                    SystemPubSubId.OruFlasher.ORUFLASHER_REQUEST_DOWNLOAD_RESP,
                    mOruFlasherMsgListener);
            mMessenger.subscribe(ChannelIntern.ORU_FLASHER_CHANNEL,
                    SystemPubSubId.OruFlasher.ORUFLASHER_TRANSFER_DATA_RESP,
                    mOruFlasherMsgListener);
            mMessenger.subscribe(ChannelIntern.ORU_FLASHER_CHANNEL,
                    SystemPubSubId.OruFlasher.ORUFLASHER_EXIT_TRANSFER_RESP,
                    mOruFlasherMsgListener);
            mMessenger.subscribe(Channel.VEHICLE_CHANNEL,
                    PubSubId.Vehicle.CLAMP_15,
                    mClamp15MessageListener);
        } else {
            mDownloadStatus = DownloadStatus.RUNNING;
        }
        // The HEAD request is sent even for a paused job; only range requests and flasher
        // transfers check the pause state.
        sendContentLengthRequest();
    }

    /**
     * Stops the current download job.
     */
    void stop() {
        if(mDownloadFile.getFileType() == RemoteFile.DOWNLOAD_FILE_TYPE.ORU_FILE) {
            mMessenger.unsubscribe(ChannelIntern.ORU_FLASHER_CHANNEL,
                    SystemPubSubId.OruFlasher.ORUFLASHER_REQUEST_DOWNLOAD_RESP,
                    mOruFlasherMsgListener);
            mMessenger.unsubscribe(ChannelIntern.ORU_FLASHER_CHANNEL,
                    SystemPubSubId.OruFlasher.ORUFLASHER_TRANSFER_DATA_RESP,
                    mOruFlasherMsgListener);
            mMessenger.unsubscribe(ChannelIntern.ORU_FLASHER_CHANNEL,
                    SystemPubSubId.OruFlasher.ORUFLASHER_EXIT_TRANSFER_RESP,
                    mOruFlasherMsgListener);
            mMessenger.unsubscribe(Channel.VEHICLE_CHANNEL,
                    PubSubId.Vehicle.CLAMP_15,
                    mClamp15MessageListener);
        }

        // stop is called on both failure and completion and ends the job: subscriptions, a pending
        // timeout and the manager registration are removed.
        mHandler.removeCallbacks(mTimeoutThread);
        // Only the latest request id is removed; each request gets a new id.
        mDownloadManager.removeResponseHandler(mCurrentRequestId);
        mDownloadManager.removeDownloadJob(mDownloadId);
    }

    /**
     * Returns the current progress of the download.
     *
     * @return progress of the download in percentage
     */
    int getProgress() {
        return mProgress;
    }

    /**
     * Try to cancel this job. This job could be canceled in state {@link DownloadStatus#QUEUED},
     * {@link DownloadStatus#RUNNING} or {@link DownloadStatus#PAUSED}.
     *
     * @return true, if job parameter state change to cancel was valid
     */
    boolean cancelJob() {
        boolean valid = false;
        // Only a running, queued or paused job can be cancelled; FAILED or SUCCESSFUL jobs are
        // left unchanged.
        if ((DownloadStatus.QUEUED == mDownloadStatus) || (DownloadStatus.RUNNING == mDownloadStatus)
                || (DownloadStatus.PAUSED == mDownloadStatus)) {
            handleDownloadFailed(DownloadError.DOWNLOAD_CANCELLED);
            valid = true;
        } else {
            Log.w(LOG_TAG, "DownloadJob could not be canceled because it has status " //$NON-NLS-1$
                    + mDownloadStatus.toString());
        }
        return valid;
    }

    protected void initOruFlasherFile() {
        // Communication with Flasher
        byte[] memAddress = mDownloadFile.getMemAddress().getBytes();
        OruflasherRequestDownloadReqds reqDownloadRequest =
                new OruflasherRequestDownloadReqds(
                        memAddress.length,
                        memAddress,
                        mTotalDownloadSize,
                        mDownloadFile.getFileEncrType());

        // The timeout task is created only here, so only ORU jobs have one. The same task is
        // posted again after each slice and after the exit request, and every flasher response
        // removes it first.
        mTimeoutThread = new OsalTimeoutTask();
        mHandler.postDelayed(mTimeoutThread, OSAL_COMM_TIMEOUT);

        mIsOsalReady = false;
        mMessenger.publish(ChannelIntern.ORU_FLASHER_CHANNEL,
                SystemPubSubId.OruFlasher.ORUFLASHER_REQUEST_DOWNLOAD_REQ, reqDownloadRequest);
    }
    /**
     * IMessageListener to handle orulasher response
     */
    private IMessageListener mOruFlasherMsgListener = new IMessageListener() {
        @Override
        public void onMessage(Channel channel, PubSubId pubsubid, Object message, Bundle metaData) {
            // Handler for Flasher messages

            if (SystemPubSubId.OruFlasher.ORUFLASHER_EXIT_TRANSFER_RESP.equals(pubsubid)) {
                //Exit Tranfer Response from Flasher
                mHandler.removeCallbacks(mTimeoutThread);
                // The timeout is already removed. For exit and transfer responses with an
                // unexpected message type nothing else happens; only the request-download response
                // fails the job in that case.
                if (message instanceof OruflasherExitTransferRespds) {
                    OruflasherExitTransferRespds response = (OruflasherExitTransferRespds) message;
                    if (0 == response.getStatus()) {
                        handleDownloadCompleted();
                    } else {
                        handleDownloadFailed(DownloadError.FILE_TRANSFER_ERROR);
                    }
                }
            } else if (SystemPubSubId.OruFlasher.ORUFLASHER_TRANSFER_DATA_RESP.equals(pubsubid)) {
                // Transfer Response from Flasher
                mHandler.removeCallbacks(mTimeoutThread);
                if (message instanceof OruflasherTransferDataRespds) {
                    OruflasherTransferDataRespds transferDataResp = (OruflasherTransferDataRespds) message;
                    if (0 == transferDataResp.getStatus()) {
                        // If the job is paused, transferBytesToOsal returns at once, but the ready
                        // flag stays set, so resuming continues from here.
                        mIsOsalReady = true;
                        transferBytesToOsal();
                    } else {
                        handleDownloadFailed(DownloadError.FILE_TRANSFER_ERROR);
                    }
                }
            } else if (SystemPubSubId.OruFlasher.ORUFLASHER_REQUEST_DOWNLOAD_RESP.equals(pubsubid)) {
                //Request Download for OSAL
                mHandler.removeCallbacks(mTimeoutThread);
                // clean-up the timeout thread
                if (message instanceof OruflasherRequestDownloadRespds) {
                    OruflasherRequestDownloadRespds response = (OruflasherRequestDownloadRespds) message;
                    if (0 == response.getStatus()) {
                         mIsOsalReady = true;
                         // The flasher accepted the download; only now is the first range
                         // requested over HTTP.
                         sendHttpDownloadRequest();
                    } else {
                        handleDownloadFailed(DownloadError.FILE_TRANSFER_ERROR);
                    }
                } else {
                    handleDownloadFailed(DownloadError.FILE_TRANSFER_ERROR);
                }
            }
        }
    };

    /**
     * Handle the content of the download. Files are already downloaded in chunks of DOWNLOAD_MAX_BYTES.
     *
     * @param numberBytesDownloaded
     *            Number of bytes being downloaded in this piece
     */
    private void handleDownloadContent(long numberBytesDownloaded) {
        /* Update download progress */
        mCurrentDownloadedBytes += numberBytesDownloaded;
        if (mTotalDownloadSize > 0) {
            // Integer percentage computed in long arithmetic. Example: 249124 * 100 / 500000 = 49.
            mProgress = (int) (mCurrentDownloadedBytes * 100 / mTotalDownloadSize);
        }
        Log.d(LOG_TAG, "Current Dewnload Progress:"+mProgress + " , Total Bytes: "+mTotalDownloadSize+ " , Downloaded Bytes: " + mCurrentDownloadedBytes); //$NON-NLS-1$  //$NON-NLS-2$
        notifyProgressListener(mProgress);
        // update the progress to exiting observer

        if(mDownloadFile.getFileType() == RemoteFile.DOWNLOAD_FILE_TYPE.ORU_FILE) {
            // For ORU files progress counts bytes received over HTTP, not bytes already
            // acknowledged by the flasher.
            transferBytesToOsal();
        } else if(mDownloadFile.getFileType() == RemoteFile.DOWNLOAD_FILE_TYPE.NORMAL_FILE) {
            checkDownloadProgress();
        } else {
            Log.e(LOG_TAG, "Internal Error"); //$NON-NLS-1$
            handleDownloadFailed(DownloadError.INTERNAL_ERROR);
        }
    }

    private void checkDownloadProgress() {

        // Fewer bytes than the total: request the next range.
        if (mCurrentDownloadedBytes < mTotalDownloadSize) {
            sendHttpDownloadRequest();

        } else if (mCurrentDownloadedBytes == mTotalDownloadSize) {
            // Download completed
            if(mDownloadFile.getFileType() == RemoteFile.DOWNLOAD_FILE_TYPE.ORU_FILE) {
                // The exit transfer request has no payload. Completion is reported only when
                // EXIT_TRANSFER_RESP arrives with status 0.
                mMessenger.publish(ChannelIntern.ORU_FLASHER_CHANNEL,
                        SystemPubSubId.OruFlasher.ORUFLASHER_EXIT_TRANSFER_REQ,
                        null);
                // Without an answer within OSAL_COMM_TIMEOUT the job fails with
                // FILE_TRANSFER_ERROR.
                mHandler.postDelayed(mTimeoutThread, OSAL_COMM_TIMEOUT); // timeout
            } else if(mDownloadFile.getFileType() == RemoteFile.DOWNLOAD_FILE_TYPE.NORMAL_FILE) {
                handleDownloadCompleted();
            } else {
                Log.e(LOG_TAG, "Internal Error"); //$NON-NLS-1$
                handleDownloadFailed(DownloadError.INTERNAL_ERROR);
            }
        } else {
            //
            // Strange case: The current download has more bytes then expected
            //
            Log.e(LOG_TAG, "Received more bytes than expected ! Hence aborting!"); //$NON-NLS-1$
            // More bytes than the total size ends the job as SERVER_ERROR.
            handleDownloadFailed(DownloadError.SERVER_ERROR);
        }
    }

    private void transferBytesToOsal() {
        //Check if the job status is running

        if (DownloadStatus.PAUSED == mDownloadStatus) {
            Log.d(LOG_TAG, "DownloadJob is paused because clamp 15 is off"); //$NON-NLS-1$
            return;
        }

        // Reached when a range response arrives while the flasher has not yet acknowledged the
        // previous step. The payload stays buffered and is sent when the next successful flasher
        // response calls this method again.
        if (!mIsOsalReady) {
            // came here via early download response from Flasher - ignore now - do it later
            return;
        }

        // check if payload is large enough to extract...
        if (mCurrentHttpPayload != null && mCurrentHttpPayload.available() > 0) {
            // Cleared before publishing so that only one slice is in flight at a time. Only a
            // successful TRANSFER_DATA_RESP sets it again, which then sends the next slice.
            mIsOsalReady = false;
            // Each flasher transfer carries at most 4084 bytes. A full range of 249124 bytes is
            // exactly 61 slices of 4084, so only the last range can end with a shorter slice.
            int sliceSize = Math.min(4084, mCurrentHttpPayload.available());

            byte[] currentSlice = new byte[sliceSize];
            mCurrentHttpPayload.read(currentSlice, 0, sliceSize);

            OruflasherTransferDataReqds data = new OruflasherTransferDataReqds();
            // Pre-increment: the first slice of a job carries sequence number 1, and numbering
            // continues across ranges.
            data.setSeqNum(++mLastSequenceNumber);
            data.setPayload(currentSlice);

            mMessenger.publish(ChannelIntern.ORU_FLASHER_CHANNEL,
                    SystemPubSubId.OruFlasher.ORUFLASHER_TRANSFER_DATA_REQ, data);
            mHandler.postDelayed(mTimeoutThread, OSAL_COMM_TIMEOUT); // timeout
        } else {
            // The buffered range is fully sent (or there is none yet), so either the next range is
            // requested or the exit transfer is started.
            checkDownloadProgress();
        }
    }

    private void deleteDownloadFile() {
        if(mDownloadFile.getDestination() != null) {
            mDownloadFile.getDestination().delete();
        } else {
            Log.e(LOG_TAG, "Remote file destination cannot be null"); //$NON-NLS-1$
        }
    }
    private void notifyProgressListener(int progress) {
        if (mDownloadListener != null) {
            try {
                mDownloadListener.onProgressUpdate(mDownloadId, progress);
            } catch (RemoteException e) {
                Log.d(LOG_TAG, "Listener could not be called", e); //$NON-NLS-1$
            }
        }
    }

    private void notifyFailed(DownloadError downloadError) {
        if (mDownloadListener != null) {
            try {
                mDownloadListener.onDownloadFailed(mDownloadId, downloadError);
            } catch (RemoteException e) {
                Log.d(LOG_TAG, "Listener could not be called", e); //$NON-NLS-1$
            }
        }
    }

    private void notifyCompleted() {
        if (mDownloadListener != null) {
            try {
                mDownloadListener.onDownloadCompleted(mDownloadId);
            } catch (RemoteException e) {
                Log.d(LOG_TAG, "Listener could not be called", e); //$NON-NLS-1$
            }
        }
    }

   /**
    * Publish HTTP HEAD REQ to get the Content length of the file to be downloaded
    * and set the DownloadRequestObserver, which handles the response.
    */
   private void sendContentLengthRequest() {
       mWaitForContentLengthResponse = true;
       mCurrentRequestId = mDownloadManager.getNextId();
       Map<String, String> requestHeader = new HashMap<String, String>();

       Bundle metadata = new Bundle();
       // The HEAD request carries an empty header map; no Range header is sent.
       metadata.putString("#Meta#RequestMethod", Http.Method.HEAD.toString());
       metadata.putObject("#Meta#RequestHeaders", requestHeader);

       mDownloadRequestObserver = new DownloadRequestObserver();
       mDownloadRequestObservable = new MessageObservable(mCurrentRequestId, mDownloadRequestObserver);
       // The job is registered under the new request id before publishing, so a response to that
       // id can be routed to this job.
       mDownloadManager.setHandlingDownloadJob(mCurrentRequestId, this);
       // The scheme test is a literal, case-sensitive prefix match. https URLs go out as a full
       // request URL; all others are sent as a URL fragment on the ORU request id.
       if (mDownloadFile.getUrl().getSpec().startsWith("https://")) {
           metadata.putString("#Meta#RequestUrl", mDownloadFile.getUrl().getSpec());
           mMessenger.publish(Channel.CLOUD_CHANNEL,
                   SystemPubSubId.Download.FILE_DOWNLOAD_REQ, null,
                   metadata,
                   mDownloadRequestObservable);
       } else {
           metadata.putString("downloadURLFragment", mDownloadFile.getUrl().getSpec());
           mMessenger.publish(Channel.CLOUD_CHANNEL,
                   SystemPubSubId.Download.FILE_DOWNLOAD_ORU_REQ, null,
                   metadata,
                   mDownloadRequestObservable);
       }
   }

   DownloadStatus getStatus() {
     return mDownloadStatus;
  }

    /**
     * Publish FILE_DOWNLOAD_REQ for a range of the file to be downloaded
     * and set the DownloadRequestObserver, which handles the response.
     */
    private void sendHttpDownloadRequest() {

        // While paused no range is requested. After clamp 15 turns ON, transferBytesToOsal reaches
        // checkDownloadProgress, which requests the missing range.
        if (DownloadStatus.PAUSED == mDownloadStatus) {
            Log.d(LOG_TAG, "DownloadJob is paused because clamp 15 is off"); //$NON-NLS-1$
            return;
        }

        // Only one range request may be outstanding. A second call before the response arrives is
        // ignored and keeps the current request id.
        if (mWaitingForHttpResponse) {
            //Duplicate request
            return;
        }else{
            mCurrentRequestId = mDownloadManager.getNextId();
        }

        Bundle metadata = new Bundle();
        Map<String, String> requestHeader = new HashMap<String, String>();

        mCurrentRangeStartIndex = mCurrentDownloadedBytes;
        // The HTTP Range end index is inclusive, hence the -1. With a total of 500000 bytes the
        // requests are 0-249123, 249124-498247 and 498248-499999; the last range is capped by the
        // total size.
        mCurrentRangeEndIndex = Math.min(mCurrentDownloadedBytes + DOWNLOAD_MAX_BYTES,
                mTotalDownloadSize) - 1;
        requestHeader.put(HttpHeader.RANGE.toString(), "bytes=" + mCurrentRangeStartIndex + "-"
                + mCurrentRangeEndIndex);

        metadata.putString("#Meta#RequestMethod", Http.Method.GET.toString());
        metadata.putObject("#Meta#RequestHeaders", requestHeader);

        mDownloadRequestObserver = new DownloadRequestObserver();
        mDownloadRequestObservable = new MessageObservable(mCurrentRequestId, mDownloadRequestObserver);
        mDownloadManager.setHandlingDownloadJob(mCurrentRequestId, this);
        if (mDownloadFile.getUrl().getSpec().startsWith("https://")) {
            metadata.putString("#Meta#RequestUrl", mDownloadFile.getUrl().getSpec());
            mMessenger.publish(Channel.CLOUD_CHANNEL,
                    SystemPubSubId.Download.FILE_DOWNLOAD_REQ, null,
                    metadata,
                    mDownloadRequestObservable);
        } else {
            metadata.putString("downloadURLFragment", mDownloadFile.getUrl().getSpec());
            mMessenger.publish(Channel.CLOUD_CHANNEL,
                    SystemPubSubId.Download.FILE_DOWNLOAD_ORU_REQ, null,
                    metadata,
                    mDownloadRequestObservable);
        }

        // Set only after publishing. It is cleared by handleRangeResponse or onError.
        mWaitingForHttpResponse = true;
    }

    /**
     * Handles responses to DownloadRequestMessages of the current download.
     *
     */
    private class DownloadRequestObserver extends MessageObserver {

        @Override
        public void onSuccess(int id, PublicationReport report) {
            Log.d(LOG_TAG, "Sending of DownloadRequestMessage was successfull"); //$NON-NLS-1$
        }

        @Override
        public void onError(int id, PublicationReport exception) {
            // Both flags are cleared for every error, so a following response is treated as a
            // range response and a new range request can be sent. The 903 branch does nothing
            // else.
            mWaitingForHttpResponse = false;
            mWaitForContentLengthResponse = false;
            int httpStatusCode = exception.getErrorCode();
            if ((301 == httpStatusCode)
                    || (302 == httpStatusCode)
                    || (303 == httpStatusCode)
                    || (307 == httpStatusCode)
                    || (308 == httpStatusCode)) {
                //
                // HTTP redirect
                //
                Log.d(LOG_TAG, "HTTP Redirect");
                @SuppressWarnings("unchecked")
                Map<String, String> responseHeaders = (Map<String, String>) ((PublicationReport) exception)
                .getResponse();
                if (null != responseHeaders) {
                    if (responseHeaders.containsKey("Location")) {
                        String redirectURLAsString = responseHeaders.get("Location");
                        if (null != redirectURLAsString) {
                            URL redirectURL;
                            try {
                                redirectURL = new URL(redirectURLAsString);
                                // An https download may only be redirected to https. A download
                                // that did not start with https accepts any redirect target.
                                if (mDownloadFile.getUrl().getSpec().startsWith("https://")
                                        && !redirectURL.getSpec().startsWith("https://")) {
                                    Log.e(LOG_TAG, "Redirect URL " //$NON-NLS-1$
                                            + redirectURLAsString
                                            + " does not use https."); //$NON-NLS-1$
                                    handleDownloadFailed(DownloadError.SERVER_ERROR);
                                } else {
                                    mDownloadFile.setUrl(redirectURL);
                                    // A redirect restarts with a HEAD request on the new URL.
                                    // mCurrentDownloadedBytes is kept, so range requests continue
                                    // from the same offset and the total size is read again.
                                    sendContentLengthRequest();
                                }
                            } catch (MalformedURLException ex) {
                                Log.e(LOG_TAG, "Redirect URL " //$NON-NLS-1$
                                        + redirectURLAsString
                                        + " is mal formed).", ex); //$NON-NLS-1$
                                handleDownloadFailed(DownloadError.SERVER_ERROR);
                            }
                        }
                    } else {
                        Log.e(LOG_TAG,
                                "HTTP Redirect failed, because response header does not contain \"Location\""); //$NON-NLS-1$
                        handleDownloadFailed(DownloadError.SERVER_ERROR);
                    }
                } else {
                    Log.e(LOG_TAG, "HTTP Redirect failed, because response header is missing.");
                    handleDownloadFailed(DownloadError.SERVER_ERROR);
                }
                return;
            } else if (903 == httpStatusCode){
                Log.d(LOG_TAG, "Replace previous DownloadRequestMessage was done");
            } else {
                Log.e(LOG_TAG, "Sending of DownloadRequestMessage failed. Error code: " + httpStatusCode); //$NON-NLS-1$
                // Mapping: 410 gives RESOURCE_GONE, other 4xx give BAD_REQUEST, 500 and above give
                // SERVER_ERROR, and everything below 400 that is not a redirect gives
                // CONNECTION_ERROR.
                if (410 == httpStatusCode) {
                    handleDownloadFailed(DownloadError.RESOURCE_GONE);
                } else if ((400 <= httpStatusCode) && (500 > httpStatusCode)) {
                    handleDownloadFailed(DownloadError.BAD_REQUEST);
                } else if (500 <= httpStatusCode) {
                    handleDownloadFailed(DownloadError.SERVER_ERROR);
                } else {
                    handleDownloadFailed(DownloadError.CONNECTION_ERROR);
                }
            }
         }
     }

    /**
     * This method is called when a download stops due to an error
     * @param downloadError the error that occurred
     */
    private void handleDownloadFailed(DownloadError downloadError) {
        // The status is set first, so a later cancelJob call returns false. The listener is told
        // before the file is deleted and the job stopped.
        mDownloadStatus = DownloadStatus.FAILED;
        notifyFailed(downloadError);
        deleteDownloadFile();
        stop();
    }

    /**
     * This method is called when a download was finished successfully
     */
    private void handleDownloadCompleted() {
        mDownloadStatus = DownloadStatus.SUCCESSFUL;
        notifyCompleted();
        // After redirects the stored URL is the last redirect target.
        mDownloadManager.saveSuccessfulDownloadJob(mDownloadId, mDownloadFile.getUrl());
        stop();
    }

    /**
     * Provides progress and content of the given page.
     *
     * @param responseHeaders
     *            HTTP response header fields
     * @param responseBody
     *            HTTP response body
     */
    void handleResponse(Map<String, String> responseHeaders, byte[] responseBody) {
        //
        // 2 possible responses:
        // 1. Response of HTTP HEAD REQ to get "Content-Length"
        // 2. Response of HTTP GET REQ to get range bytes from file to be downloaded
        //
        if (true == mWaitForContentLengthResponse) {
            // mWaitForContentLengthResponse is true only from sendContentLengthRequest until its
            // response or an error arrives, so exactly one response after a HEAD request is read
            // as content length.
            handleContentLengthResponse(responseHeaders);
        } else {
            handleRangeResponse(responseHeaders, responseBody);
        }
    }

    /**
     * Adds current response of the range request to the destination file.
     *
     * @param responseHeaders
     *            HTTP response header fields
     * @param responseBody
     *            HTTP response body
     */
    private void handleRangeResponse(Map<String, String> responseHeaders,
            byte[] responseBody) {
        // Cleared first so the next range request is not blocked, whatever the outcome below.
        mWaitingForHttpResponse = false;
        String contentRangeString = responseHeaders.get("Content-Range");
        if (null != contentRangeString) {
            // Example: "bytes 0-249123/500000" becomes "0-249123", then start 0 and end 249123.
            // The total after "/" is not used.
            String byteRangeString = contentRangeString.replace("bytes ", "");
            String [] rangeAndTotalSize = byteRangeString.split("/");
            String rangeAsString = rangeAndTotalSize[0];
            String[] rangeAsStringArray = rangeAsString.split("-");
            String rangeStartAsString = rangeAsStringArray[0];
            String rangeEndAsString = rangeAsStringArray[1];

            long rangeStartIndex;
            long rangeEndIndex;

            try {

                rangeStartIndex = Long.valueOf(rangeStartAsString);
                rangeEndIndex = Long.valueOf(rangeEndAsString);
                // A range that differs from the requested one is dropped: nothing is written,
                // progress does not advance, the job is not failed and no further request is sent
                // from here.
                if ((rangeStartIndex != mCurrentRangeStartIndex)
                        || (rangeEndIndex != mCurrentRangeEndIndex)) {
                    // Whatever is happening here, this is a strange case, anyway.
                    Log.e(LOG_TAG, "Could not save partial download."); //$NON-NLS-1$
                    Log.e(LOG_TAG, "Expected range start index: " + mCurrentRangeStartIndex); //$NON-NLS-1$
                    Log.e(LOG_TAG, "Received range start index: " + rangeStartIndex); //$NON-NLS-1$
                    Log.e(LOG_TAG, "Expected range end index: " + mCurrentRangeEndIndex); //$NON-NLS-1$
                    Log.e(LOG_TAG, "Received range end index: " + rangeEndIndex); //$NON-NLS-1$
                    return;
                } // else all is fine -> just too boring.
            } catch (NumberFormatException ex) {
                Log.e(LOG_TAG, "Could not save partial download because could not write to destination file.", ex); //$NON-NLS-1$
                handleDownloadFailed(DownloadError.DEST_FILE_WRITE_ERROR);
                return;
            }

            if (null != responseBody) {
                if (mDownloadFile.getFileType() == RemoteFile.DOWNLOAD_FILE_TYPE.NORMAL_FILE) {
                    // Opened in append mode. This relies on the constructor leaving an empty file
                    // and on one range being requested at a time in order.
                    try (FileOutputStream outputStream =
                            new FileOutputStream(mDownloadFile.getDestination(), true)) {
                        outputStream.write(responseBody);
                        outputStream.flush();
                    } catch (IOException ex) {
                        Log.e(LOG_TAG, "Could not save partial download because destination file could not be found.", ex); //$NON-NLS-1$
                        handleDownloadFailed(DownloadError.DEST_FILE_WRITE_ERROR);
                        return;
                    }
                }
                else {
                    // The whole body replaces the previous payload; it is consumed slice by slice
                    // in transferBytesToOsal.
                    mCurrentHttpPayload = new ByteArrayInputStream(responseBody);
                }

                handleDownloadContent(responseBody.length);
            } else {
                Log.e(LOG_TAG, "Could not save partial download because response body is null."); //$NON-NLS-1$
            }
        } else {
            Log.e(LOG_TAG, "Could not save partial download. Response Header does not contain \"Content-Range\"."); //$NON-NLS-1$
            handleDownloadFailed(DownloadError.SERVER_ERROR);
        }
    }

    /**
     * Reads the total download size from the response of the content length request
     * and starts the download.
     *
     * @param responseHeaders
     *            HTTP response header fields
     */
    private void handleContentLengthResponse(Map<String, String> responseHeaders) {

        mWaitForContentLengthResponse = false;

        String contentLengthAsString = responseHeaders.get("Content-Length");
        if (null != contentLengthAsString) {
            try {
                mTotalDownloadSize = Long.valueOf(contentLengthAsString);
            } catch (NumberFormatException ex) {
                Log.w(LOG_TAG, "The value of \"Content-Length\" is not a valid number."); //$NON-NLS-1$
                // Fall back to the size given by the caller. For NORMAL files that size is always
                // 0, so they fail unless Content-Length is a valid number.
                mTotalDownloadSize = mDownloadFile.getExpectedFileSize();
            }
        } else {
            mTotalDownloadSize = mDownloadFile.getExpectedFileSize();
        }
        // Zero or negative sizes fail the job. NORMAL files request the first range directly; ORU
        // files first announce the download to the flasher.
        if (mTotalDownloadSize > 0) {
            if (mDownloadFile.getFileType() == RemoteFile.DOWNLOAD_FILE_TYPE.NORMAL_FILE) {
                sendHttpDownloadRequest();
            } else {
                initOruFlasherFile();
            }
        } else {
            Log.e(LOG_TAG, "Could not determine total size of download file."
                    + " Could not read \"Content-Length\" from response header"
                    + " and expected file size is not valid."); //$NON-NLS-1$
            handleDownloadFailed(DownloadError.SERVER_ERROR);
        }
    }

    private void handleClamp15(Object message) {
        StatefulBool clamp15 = (StatefulBool) message;
        // Only messages with state 0 change anything, and only ORU jobs pause or resume; NORMAL
        // jobs ignore clamp 15.
        if ((null != clamp15) && (0 == clamp15.getState()) && (!clamp15.getValue())) {
            // This means Clamp15 is OFF, pause the download
            if( mDownloadFile.getFileType() == RemoteFile.DOWNLOAD_FILE_TYPE.ORU_FILE) {
                if (DownloadStatus.RUNNING == mDownloadStatus) {
                    mDownloadStatus = DownloadStatus.PAUSED;
                    Log.d(LOG_TAG, "Pause DownloadJob.");
                }
            }
       } else if ((null != clamp15) && (0 == clamp15.getState()) && clamp15.getValue()) {
           // This means Clamp15 is ON, Move paused Job to Running state
            if( mDownloadFile.getFileType() == RemoteFile.DOWNLOAD_FILE_TYPE.ORU_FILE) {
                if (DownloadStatus.PAUSED == mDownloadStatus) {
                     mDownloadStatus = DownloadStatus.RUNNING;
                     Log.d(LOG_TAG, "Resume DownloadJob."); //$NON-NLS-1$
                     // resume the transfer
                     transferBytesToOsal();
                }
            }
       }
    }

    private final MessageListener mClamp15MessageListener = new MessageListener() {
        @Override
        public void onMessage(Channel channel, PubSubId id, Object message, Bundle metaData) {
            if (Channel.VEHICLE_CHANNEL.equals(channel) && PubSubId.Vehicle.CLAMP_15.equals(id)) {
                // Go to the DownloadJob...
                handleClamp15(message);
            }
        }
    };

    /**
     * Represents a remote file to be downloaded.
     */
    static class RemoteFile {
         /**
         * Type of file to be downloaded.
         */
        public static enum DOWNLOAD_FILE_TYPE {
            ORU_FILE,
            NORMAL_FILE
        };
        /**
         * Remote file.
         */
        private URL mRemoteUrl;
        /**
         * Destination file.
         */
        private final File mDestination;
        /**
         * Type of file to be downloaaded.
         */
        private final DOWNLOAD_FILE_TYPE mFileType;
        /**
         * Encryption Type for Orufile.
         */
        private final long mFileEncrType;
        /**
         * Memory address. Used by ORU Flasher.
         */
        private final String mMemAddress;
        /**
         * Expected file size.
         */
        private final long mExpectedFileSize;
        /**
         * Constructs a RemoteFile instance for ORU file type.
         *
         * @param remoteUrl
         *            URL of the remote file
         * @param memAddress
         *            memory address used by the ORU Flasher
         * @param fileEncrType
         *            encryption type of the file
         * @param expectedFileSize
         *            expected size of the file
         */
        public RemoteFile(URL remoteUrl, String memAddress, Long fileEncrType, long expectedFileSize) {
            mRemoteUrl = remoteUrl;
            mFileType = DOWNLOAD_FILE_TYPE.ORU_FILE;
            // ORU files are not written to disk; the bytes are passed on to the flasher.
            mDestination = new File("");
            // The Long is unboxed here, so a null encryption type throws a NullPointerException.
            mFileEncrType = fileEncrType;
            mMemAddress = memAddress;
            mExpectedFileSize = expectedFileSize;
        }
        /**
         * Constructs a RemoteFile instance fo NORMAL file type.
         *
         * @param remoteUrl
         *            URL of the remote file
         * @param destination
         *            local file
         */
        public RemoteFile(URL remoteUrl, File destination) {
            mRemoteUrl = remoteUrl;
            mFileType = DOWNLOAD_FILE_TYPE.NORMAL_FILE;
            mDestination = destination;
            mFileEncrType = 0;
            mMemAddress = new String("");
            // An expected size of 0 means a NORMAL download needs a valid Content-Length.
            mExpectedFileSize = 0;
        }
        /**
         * Returns the URL of the remote file.
         *
         * @return URL of the remote file
         */
        public URL getUrl() {
            return mRemoteUrl;
        }

        public void setUrl(URL url) {
            mRemoteUrl = url;
        }

        /**
         * Returns the destination file.
         *
         * @return destination File
         */
        public File getDestination() {
            return mDestination;
        }
        /**
         * Returns the type of file from the download request.
         * @return file type ORU or NORMAL
         */
        public DOWNLOAD_FILE_TYPE getFileType () {
            return mFileType;
        }
        /**
         * Returns the encryption type of the ORU file.
         * @return encryption type
         */
        public Long getFileEncrType() {
            return mFileEncrType;
        }
        /**
         * Returns the memory address of the ORUfile.
         * @return String
         */
        public String getMemAddress() {
            return mMemAddress;
        }
        /**
         * Returns the expected file size of the ORUFile.
         * @return expected file size
         */
        public long getExpectedFileSize() {
            return mExpectedFileSize;
        }
    }

    /**
     * Fails the job when the flasher does not answer within OSAL_COMM_TIMEOUT (65 s).
     */
    private class OsalTimeoutTask implements Runnable {
        @Override
        public void run() {
            handleDownloadFailed(DownloadError.FILE_TRANSFER_ERROR);
        }
    }
}
