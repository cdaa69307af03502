// Stand-in for the platform's mitetec.util.SubscriptionHandler: thread-safe listener lists by key. A listener
// is identified by its innermost implementation, so one added through a proxy is removed through itself.
package mitetec.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mitetec.os.IInterface;

public class SubscriptionHandler<K, L> {

    private final Map<K, List<IInterface>> mListeners = new HashMap<>();

    public SubscriptionHandler() {
    }

    /**
     * @return false if the listener was already added for this key
     */
    public synchronized boolean addListener(K key, IInterface listener) {
        List<IInterface> listeners = mListeners.computeIfAbsent(key, k -> new ArrayList<>());
        if (indexOf(listeners, listener) >= 0) {
            return false;
        }
        listeners.add(listener);
        return true;
    }

    public synchronized void removeListener(K key, IInterface listener) {
        List<IInterface> listeners = mListeners.get(key);
        if (listeners != null) {
            int index = indexOf(listeners, listener);
            if (index >= 0) {
                listeners.remove(index);
            }
            if (listeners.isEmpty()) {
                mListeners.remove(key);
            }
        }
    }

    /**
     * Removes the listener from every key.
     */
    public synchronized void removeListener(IInterface listener) {
        for (K key : new ArrayList<>(mListeners.keySet())) {
            removeListener(key, listener);
        }
    }

    public synchronized boolean hasListeners(K key) {
        return mListeners.containsKey(key);
    }

    /**
     * Iterates over a snapshot of the key's listeners; remove() unregisters the current one.
     */
    @SuppressWarnings("unchecked")
    public synchronized Iterator<L> getIterator(final K key) {
        List<IInterface> listeners = mListeners.get(key);
        final Iterator<IInterface> snapshot = (listeners != null) ? new ArrayList<>(listeners).iterator()
                : new ArrayList<IInterface>().iterator();
        return new Iterator<L>() {
            private IInterface mCurrent;

            @Override
            public boolean hasNext() {
                return snapshot.hasNext();
            }

            @Override
            public L next() {
                mCurrent = snapshot.next();
                return (L) mCurrent;
            }

            @Override
            public void remove() {
                removeListener(key, mCurrent);
            }
        };
    }

    private static int indexOf(List<IInterface> listeners, IInterface listener) {
        Object implementation = listener.getImplementation();
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i).getImplementation() == implementation) {
                return i;
            }
        }
        return -1;
    }
}
