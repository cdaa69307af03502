package coreservices.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import mitetec.util.Log;

/**
 * A thread pool executor that has a defined number of fixed threads and works
 * in a way that one thread is allocated to specific queue from which the tasks are
 * executed. Each new execution context is assigned to a thread queue
 * selected by incrementing a counter.
 */
public class MultiQueueThreadPoolExecutor {

    private static final String LOG_TAG = MultiQueueThreadPoolExecutor.class.getSimpleName();

    private static final String DEFAULT_POOL_NAME_PREFIX = "multiQueuePool-";

    private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);

    private final String mPoolName;

    private final int mThreadsNumber;

    private final WorkerThread[] mWorkerThreads;

    /**
     * Number which is incremented for every new {@link ExecutionContext} which is created.
     * Each queue is selected based on this number, {@code mExecutionContextCounter % mThreadsNumber}.
     */
    private int mExecutionContextCounter = 0;

    /**
     * Constructs a {@code MultiQueueThreadPoolExecutor} with specified number of threads
     *
     * @param threadsNumber the number of threads to have in this pool
     */
    public MultiQueueThreadPoolExecutor(int threadsNumber) {
        // Each pool built this way takes a distinct number from a counter shared by all pools, for
        // example multiQueuePool-1 and then multiQueuePool-2.
        this(DEFAULT_POOL_NAME_PREFIX + POOL_NUMBER.getAndIncrement(), threadsNumber);
    }

    /**
     * Constructs a {@code MultiQueueThreadPoolExecutor} with specified number of threads and a pool name.
     * The pool name will be used in the threads created by this thread pool implementation.
     * The thread names will be the pool name followed by the queue index.
     *
     * @param poolName      The name to be set as prefix of the thread names
     * @param threadsNumber the number of threads to have in this pool
     */
    public MultiQueueThreadPoolExecutor(String poolName, int threadsNumber) {
        // Zero threads would make the modulo in createExecutionContext divide by zero.
        if (threadsNumber < 1) {
            throw new IllegalArgumentException("Threads number is less that 1");
        }

        if (poolName == null || poolName.isEmpty()) {
            throw new IllegalArgumentException("Pool name is blank");
        }

        mThreadsNumber = threadsNumber;
        mPoolName = poolName;
        mWorkerThreads = new WorkerThread[mThreadsNumber];
        Log.d(LOG_TAG, "Created instance");
    }

    /**
     * Creates a new execution context which in essence wraps the queue
     * of one of the {@link WorkerThread}s who picks up the tasks for execution and executes one
     * after another.
     *
     * @return {@link ExecutionContext} where tasks can be submitted for execution
     */
    public synchronized ExecutionContext createExecutionContext() {
        // Round robin over the queues. With 3 threads, contexts 0, 1, 2 and 3 get queues 0, 1, 2
        // and 0. Contexts that share a queue run their tasks one after another in the order
        // submitted.
        int queueNumber = mExecutionContextCounter++ % mThreadsNumber;
        WorkerThread worker = mWorkerThreads[queueNumber];
        // Workers start lazily, when their queue is first handed out. A pool that hands out fewer
        // contexts than it has threads never starts the extra threads.
        if (worker == null) {
            // The queue index is appended to the pool name with no separator, so queue 0 of
            // "multiQueuePool-1" is named "multiQueuePool-10".
            worker = new WorkerThread(mPoolName + queueNumber);
            mWorkerThreads[queueNumber] = worker;
            worker.start();
        }
        ExecutionContext executionContext = new ExecutionContext(worker.getQueue());
        return executionContext;
    }

    /*
     * Returns the number of threads (Queues)
     */
    public int getThreadsNumber() {
        return mThreadsNumber;
    }

    /**
     * Shuts down a thread pool by interrupting all its threads.
     * They should not be used after calling shutdownNow.
     */
    public synchronized void shutdownNow() {
        // Only started workers are interrupted. Tasks still queued are never run, and contexts
        // already handed out still accept tasks that will not run.
        for (WorkerThread worker : mWorkerThreads) {
            if (worker != null) {
                worker.interrupt();
            }
        }
        Log.d(LOG_TAG, "shutdown completed");
    }


    /**
     * Owns one unbounded FIFO queue and runs its tasks one at a time on this thread.
     */
    final class WorkerThread extends Thread {

        final BlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<>();

        WorkerThread(String name) {
            super(name);
        }

        BlockingQueue<Runnable> getQueue() {
            return mQueue;
        }

        @Override
        public void run() {
            // Thread.interrupted clears the flag. An interrupt raised while a task runs ends the
            // loop once that task returns. An interrupt during take ends it through the catch
            // below.
            while (!Thread.interrupted()) {
                try {
                    Runnable r = mQueue.take();
                    r.run();
                } catch (InterruptedException ie) {
                    Log.w(LOG_TAG, "InterruptedException on " + Thread.currentThread().getName());
                    return;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception", e);
                }
            }
        }
    }

    /**
     * Handle to one worker's queue. All tasks submitted through the same context run in order on a
     * single thread.
     */
    public static class ExecutionContext {
        private BlockingQueue<Runnable> mExecutionQueue;

        ExecutionContext(BlockingQueue<Runnable> queue) {
            mExecutionQueue = queue;
        }

        public void execute(Runnable task) {
            try {
                // The queue has no explicit capacity, so put does not wait for space in practice.
                mExecutionQueue.put(task);
            } catch (InterruptedException ie) {
                // If interrupted, the task is not queued and the caller gets no signal beyond the
                // log.
                Log.e(LOG_TAG, "Unable to put task to the queue.", ie);
            }
        }

    }
}
