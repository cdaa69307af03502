package coreservices.cloud;

import coreservices.net.URL;

import java.io.File;

import mitetec.os.ServiceManager;

/**
 * Client-side handle. Every call forwards to the interface registered under the name
 * "downloadService".
 */
public class DownloadManager {
    /**
    * Placeholder name for the download URL fragment parameter which can be set in a download URL.
    */
    public static final String PLACEHOLDER_DOWNLOAD_URL_FRAGMENT = "downloadURLFragment";
    /**
     * Errors distinguished.
     * <ul>
     *  <li>DEST_FILE_WRITE_ERROR - The destination file is not writable anymore (not enough space, storage not available anymore)</li>
     *  <li>RESOURCE_GONE - The resource is gone</li>
     *  <li>BAD_REQUEST - Request is not vaild</li>
     *  <li>SERVER_ERROR - Server was not able to process the request</li>
     *  <li>CONNECTION_ERROR - Connection could not be established or broken unexpectedly</li>
     *  <li>FILE_TRANSFER_ERROR - File was transferred partially, e.g. connection broken before file size could be reached</li>
     *  <li>DOWNLOAD_CANCELLED - Download was cancelled by the client</li>
     *  <li>INTERNAL_ERROR - Error within the system or illegal states</li>
     * </ul>
     */
    public static enum DownloadError {
        DEST_FILE_WRITE_ERROR, RESOURCE_GONE, BAD_REQUEST, SERVER_ERROR,
        CONNECTION_ERROR, FILE_TRANSFER_ERROR, DOWNLOAD_CANCELLED, INTERNAL_ERROR
    };

    private IDownloadManager mService;

    public DownloadManager() {
        // This name must match the one DownloadManagerService uses to register in onCreate and to
        // remove itself in onDestroy.
        mService = (IDownloadManager)ServiceManager.getSystemServiceInterfaceEx("downloadService");
    }

    /**
     * Cancels the given download job.
     *
     * @param downloadID Identifier which identifies the job to be cancelled.
     */
    public void cancelDownload(int downloadID) {
        // The service reports whether a job was found and cancelled, but that result is not passed
        // on. An unknown id cancels nothing, and the service only logs it.
        mService.cancelDownload(downloadID);
    }

    /**
     * Gets the status of a download job.
     *
     * @param downloadID Identifier which identifies the job.
     * @return The status of the job or UNKNOWN if it does not exist (anymore).
     */
    public DownloadStatus getStatus(int downloadID) {
        return mService.getStatus(downloadID);
    }

    /**
     * Gets the progress of a download job.
     *
     * @param downloadID Identifier which identifies the job.
     * @return The progress of the job (0 - 100) or -1 if the operation failed.
     */
    public int getProgress(int downloadID) {
        // The service returns -1 for an id that has no job, the same value documented for a failed
        // operation.
        return mService.getProgress(downloadID);
    }


    /**
     * Start downloading a file from a remote or local resource.
     * <p>The download runs as an asynchronous operation.
     *
     * @param src Remote url or path to a local resource.
     * @param destination The absolute path where the downloaded file should be written to.
     * @param downloadListener Defines methods which are notified about the download’s status.
     * @return The ID which identifies the download operation.
     */
    public int startDownload(URL src, File destination, DownloadListener downloadListener) {
        // downloadListener must not be null, because its interface is read before the call. The
        // returned id is always positive, since the service wraps its counter back to 1.
        DownloadJob.RemoteFile dFile = new DownloadJob.RemoteFile(src, destination);
        return mService.startDownload(dFile, downloadListener.getInterface());
    }

    /**
     * Start downloading a UpdateFile from a remote or local resource.
     * <p>The
     * download runs as an asynchronous operation.
     *
     * @param src                 Remote url or path to a local resource.
     * @param memAddress          The memory address the downloaded file is written to.
     * @param fileEncryptionType  specifies which type of encryption is being used on the resource
     * @param expectedFileSize    specifies the expected file size
     * @param downloadListener    Defines methods which are notified about the download’s status.
     * @return The ID which identifies the download operation.
     */
    public int startUpdateFileDownload(URL src, String memAddress,
                                       long fileEncryptionType, long expectedFileSize,
                                       DownloadListener downloadListener) {
        // Uses the RemoteFile form with a memory address instead of a File. Both forms go through
        // the same startDownload call.
        DownloadJob.RemoteFile dFile = new DownloadJob.RemoteFile(
                src,
                memAddress,
                Long.valueOf(fileEncryptionType),
                (long) expectedFileSize);
        return mService.startDownload(dFile, downloadListener.getInterface());
    }
}
