/*
 * Defines the download service contract that DownloadManagerProxy forwards and
 * DownloadManagerService implements: start a RemoteFile job, then cancel or query it by its
 * returned id.
 */
package coreservices.cloud;

import mitetec.os.IInterface;

public interface IDownloadManager extends IInterface<IDownloadManager> {
    public static final String DESCRIPTOR = "coreservices.cloud.IDownloadManager.proxy";

    public int startDownload(DownloadJob.RemoteFile dFile, IDownloadListener downloadListener);

    public boolean cancelDownload(int id);
    
    public DownloadStatus getStatus(int id);
    
    public int getProgress(int id);
}
