/*
 * Wraps an IDownloadManager implementation so that each of its four operations is routed through
 * the inherited callInterfaceImplSync. Each operation is packed into a ProxyMsg, labelled with its
 * method name, and its result is cast back to the declared return type. startDownload also wraps
 * the caller's listener in a DownloadListenerProxy, so the implementation only ever sees proxied
 * callbacks.
 */
package coreservices.cloud;

import mitetec.os.InterfaceProxy;

public class DownloadManagerProxy extends InterfaceProxy<IDownloadManager> implements IDownloadManager  {
    public DownloadManagerProxy(IDownloadManager impl) {
        super(impl, IDownloadManager.DESCRIPTOR);
    }

    @Override
    public boolean cancelDownload(final int id) {
        ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public Boolean callImplementation() {
                return mImplementation.cancelDownload(id);
            }
        };
        return (Boolean)callInterfaceImplSync(msg, "cancelDownload");
    }

    @Override
    public DownloadStatus getStatus(final int id) {
        ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public DownloadStatus callImplementation() {
                    return mImplementation.getStatus(id);
            }
        };
        return (DownloadStatus)callInterfaceImplSync(msg, "getStatus");
    }

    @Override
    public int getProgress(final int id) {
        ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public Integer callImplementation() {
                return mImplementation.getProgress(id);
            }
        };
        return (Integer)callInterfaceImplSync(msg, "getProgress");
    }

    @Override
    public int startDownload(final DownloadJob.RemoteFile dFile, IDownloadListener downloadListener) {
        // The implementation receives this wrapper instead of the raw listener, so every status
        // callback it makes goes through the proxy's message path.
        final DownloadListenerProxy proxy = new DownloadListenerProxy(downloadListener);
        ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public Integer callImplementation() {
                return mImplementation.startDownload(dFile, proxy);
            }
        };
        // The Integer returned by the implementation is unboxed to the download id handed back to
        // the caller.
        return (Integer)callInterfaceImplSync(msg, "startDownload");
    }
}
