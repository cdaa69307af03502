/*
 * Wraps an IMessageObserver so that its success and error callbacks reach it through
 * InterfaceProxy. Each callback captures its arguments in a ProxyMsg whose callImplementation
 * forwards them unchanged to the wrapped observer, then passes the message to callInterfaceImpl
 * with false. Both report types are covered, this package's PublicationReport and
 * pubsub.PublicationReport, giving four near-identical callbacks.
 */
package coreservices.pubsub;

import mitetec.os.IInterface;
import mitetec.os.InterfaceProxy;

public class MessageObserverProxy extends InterfaceProxy<IMessageObserver> implements IMessageObserver {

    public MessageObserverProxy(IMessageObserver impl) {
        // The observer must also implement IInterface, or this cast throws ClassCastException at
        // construction.
        super((IInterface) impl, null);
    }

    @Override
    public void onSuccess(final int id, final PublicationReport report) {
        ProxyMsg<Void> msg = new ProxyMsg<>(this) {

            @Override
            public Void callImplementation() {
                ((IMessageObserver) mImplementation).onSuccess(id, report);
                return null;
            }
        };

        callInterfaceImpl(msg, false);
    }

    @Override
    public void onError(final int id, final PublicationReport error) {
        ProxyMsg<Void> msg = new ProxyMsg<>(this) {

            @Override
            public Void callImplementation() {
                ((IMessageObserver) mImplementation).onError(id, error);
                return null;
            }
        };

        callInterfaceImpl(msg, false);
    }

    /**
     * Java chooses this overload or the earlier onSuccess by the static report type at the call
     * site. Inside, report keeps the pubsub type, so the matching overload of the wrapped observer
     * runs.
     */
    @Override
    public void onSuccess(final int id, final pubsub.PublicationReport report) {
        ProxyMsg<Void> msg = new ProxyMsg<>(this) {

            @Override
            public Void callImplementation() {
                ((IMessageObserver) mImplementation).onSuccess(id, report);
                return null;
            }
        };

        callInterfaceImpl(msg, false);
    }

    @Override
    public void onError(final int id, final pubsub.PublicationReport error) {
        ProxyMsg<Void> msg = new ProxyMsg<>(this) {

            @Override
            public Void callImplementation() {
                ((IMessageObserver) mImplementation).onError(id, error);
                return null;
            }
        };

        callInterfaceImpl(msg, false);
    }
}
