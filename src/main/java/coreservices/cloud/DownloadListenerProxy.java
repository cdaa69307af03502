/*
 * Forwards the three download callbacks (completion, failure, progress) to a wrapped
 * IDownloadListener. Each callback captures its arguments in a ProxyMsg whose callImplementation
 * calls the same method on mImplementation and returns null, and the message is then handed to the
 * inherited callInterfaceImpl. Unlike DownloadManagerProxy, it passes a null descriptor to the
 * base class.
 */
package coreservices.cloud;

import mitetec.os.InterfaceProxy;

public class DownloadListenerProxy extends InterfaceProxy<IDownloadListener> implements IDownloadListener {

    public DownloadListenerProxy(IDownloadListener mImplemntation) {
        super(mImplemntation, null);
    }

    @Override
    public void onDownloadCompleted(final int id) {
        ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                    mImplementation.onDownloadCompleted(id);
                    return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void onDownloadFailed(final int id, final DownloadManager.DownloadError downloadError) {
        ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                    mImplementation.onDownloadFailed(id, downloadError);
                    return null;
            }
        };
        callInterfaceImpl(msg);
    }

    @Override
    public void onProgressUpdate(final int id, final int progress) {
        ProxyMsg msg = new ProxyMsg(this) {
            @Override
            public Void callImplementation() {
                    mImplementation.onProgressUpdate(id, progress);
                    return null;
            }
        };
        callInterfaceImpl(msg);
    }
}
