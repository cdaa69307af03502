package coreservices.cloud;

/**
 * Listener class for DownloadManager clients
 * @see DownloadManager
 * @see IDownloadListener
 */
public abstract class DownloadListener {

    /**
     * Adapts the abstract callbacks to IDownloadListener, so subclasses do not implement the
     * interface themselves.
     */
    private class DownloadListenerWrapper implements IDownloadListener {

        @Override
        public void onDownloadCompleted(int downloadRequestID) {
            DownloadListener.this.onDownloadCompleted(downloadRequestID);
        }

        @Override
        public void onProgressUpdate(int downloadRequestID, int progress) {
            DownloadListener.this.onProgressUpdate(downloadRequestID, progress);
        }

        @Override
        public void onDownloadFailed(int downloadRequestID, DownloadManager.DownloadError downloadError) {
            DownloadListener.this.onDownloadFailed(downloadRequestID, downloadError);
        }
    }

    /**
     * A single wrapper is made per instance, so getInterface always returns the same object.
     * Registering and unregistering with it therefore refer to one identity.
     */
    private final DownloadListenerWrapper mWrapper = new DownloadListenerWrapper();

    /**
     * Callback for notifying the completion of a download
     * @param downloadRequestID ID of the corresponding download request
     */
    public abstract void onDownloadCompleted(int downloadRequestID);

    /**
     * Callback for notifying the progress of a downloads
     * @param downloadRequestID ID of the corresponding download request
     * @param progress Current progress
     */
    public abstract void onProgressUpdate(int downloadRequestID, int progress);

    /**
     * Callback for notifying of a failed download
     * @param downloadRequestID ID of the corresponding download request
     * @param downloadError Error code
     */
    public abstract void onDownloadFailed(int downloadRequestID, DownloadManager.DownloadError downloadError);

    /**
     * Gets the Interface for the listener
     * @return the IDownloadListener instance
     */
    public IDownloadListener getInterface() {
        return mWrapper;
    }
}
