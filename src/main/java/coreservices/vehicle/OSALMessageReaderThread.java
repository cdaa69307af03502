/*
 * Runs at maximum priority, calling the native read in a loop and putting each result, tagged with
 * the id and sender id then held by OSALIPC, onto the queue that OSALIPC.readChannel takes from.
 * It stops when interrupted between reads or while a put is blocked.
 */
package coreservices.vehicle;

import java.util.concurrent.BlockingQueue;

class OSALMessageReaderThread extends Thread {

    private final BlockingQueue mQueue;

    private final OSALIPC mOsalIpc;

    public OSALMessageReaderThread(BlockingQueue queue, OSALIPC osalIpc) {
        super(OSALMessageReaderThread.class.getSimpleName());
        mQueue = queue;
        mOsalIpc = osalIpc;
        setPriority(Thread.MAX_PRIORITY);
    }

    @Override
    public void run() {

        while (!isInterrupted()) {
            try {
                // Arguments are evaluated left to right, so the id and sender id are read after
                // nativeReadChannel has returned.
                mQueue.put(new OSALMessage(mOsalIpc.nativeReadChannel(), mOsalIpc.getId(), mOsalIpc.getSenderId()));
            } catch (InterruptedException ex) {
                break;
            }
        }
    }
}
