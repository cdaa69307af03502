package coreservices.cloud;

import mitetec.os.IInterface;

/**
 * Provides callback methods which are called when the status of a download changed.
 *
 * @See {@link DownloadStatus}
 */

public interface IDownloadListener extends IInterface<IDownloadListener> {
    /**
     * DownloadListenerProxy passes null to its superclass instead of this descriptor.
     */
    public static final String DESCRIPTOR = "coreservices.cloud.IDownloadListener";

    /**
     * The download was successfully completed.
     */
    public void onDownloadCompleted(int id);

    /**
     * The download failed completely.
     *
     * @param downloadError Error which identifies the type of failure.
     * @See {@link DownloadManager.DownloadError}
     */
    public void onDownloadFailed(int id, DownloadManager.DownloadError downloadError);

    /**
     * Download progress changed.
     *
     * @param progress The progress of the current download (0 - 100).
     */
    public void onProgressUpdate(int id, int progress);
}
