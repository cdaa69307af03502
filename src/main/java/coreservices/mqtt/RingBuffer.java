/*
 * Keeps at most maxSize distinct elements in insertion order, dropping the oldest when full; a
 * size of zero or less falls back to 1000.
 */
package coreservices.mqtt;

import java.util.Iterator;
import java.util.LinkedHashSet;

public class RingBuffer<T> extends LinkedHashSet<T> {

    public final long maxSize;
    private static final long DEFAULT_SIZE = 1000;

    public RingBuffer(long size) {
        if (size > 0) {
            this.maxSize = size;
        } else {
            this.maxSize = DEFAULT_SIZE;
        }
    }

    @Override
    public boolean add(T element) {
        if (size() == maxSize) {
            removeFirst();
        }
        return super.add(element);
    }

    private void removeFirst() {
        if (size() > 0) {
            // LinkedHashSet iterates oldest first, so the first element is the one evicted.
            Iterator<T> iterator = this.iterator();
            T item = iterator.next();
            this.remove(item);
        }
    }
}
