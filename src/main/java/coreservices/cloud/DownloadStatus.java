package coreservices.cloud;

/**
 * The status of a download job is returned in a {@link IDownloadManager}.
 * <p>The DownloadStatus enumerated the possible status: whether unknown, queued,
 * running, successful, failed, or paused.
 */
public enum DownloadStatus {
    /**
     * UNKNOWN is also what the service returns for ids with no job.
     */
    UNKNOWN, QUEUED, RUNNING, SUCCESSFUL, FAILED, PAUSED
}
