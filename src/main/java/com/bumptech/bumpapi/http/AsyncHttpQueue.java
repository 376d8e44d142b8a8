package com.bumptech.bumpapi.http;

public final class AsyncHttpQueue {
    /**
     * Five consumer threads share the one Q.
     */
    private static final int NUM_OF_THREADS = 5;

    // to maintain thread safe singleton.
    private static volatile AsyncHttpQueue instance = null;

    // queue to hold the jobs
    private Q jobQueue = null;

    // to hold thread ie, responsible for consuming the queue job.
    private Thread[] _threads = null;

    private static boolean validHttpRequest = false;

    private AsyncHttpQueue() {
        jobQueue = Q.getInstance();

        // initialization of the fixed-number threads.
        _threads = new Thread[NUM_OF_THREADS];
        for (int index = 0; index < _threads.length; index++) {
            _threads[index] = new HttpJobConsumerQ(jobQueue);
            _threads[index].start();

        }
    }

    /**
     * Double-checked locking; the volatile field makes the built instance visible to other
     * threads.
     */
    public static AsyncHttpQueue getInstance() {
        if (instance == null) {
            synchronized (AsyncHttpQueue.class) {
                if (instance == null) {
                    instance = new AsyncHttpQueue();
                }
            }
        }
        return instance;
    }

    /**
     * Interrupting wakes consumers blocked in Q.getJob. A later getInstance starts new threads
     * over the same Q.
     */
    public void shutDown() {
        // make the job queue empty.
        jobQueue.removeAllElements();

        // kill all the threads.
        for (int i = 0; i < _threads.length; i++) {
            _threads[i].interrupt();
        }
        instance = null;
    }

    public void submitJob(AsyncHttpJob job) {
        if (job != null) {
            // Submitting re-enables consumers after removeAllJobFromQ disabled them.
            if (!validHttpRequest) {
                validHttpRequest = true;
            }
            jobQueue.addJob(job);
        }
    }

    public void removeAllJobFromQ() {
        jobQueue.removeAllElements();
        // A job already taken by a consumer but not started is skipped until the next submitJob.
        validHttpRequest = false;
    }

    // This cancels the job if the job is in job queue (waiting to be picked
    // up by job consumer.) Doesn't terminate an ongoing job.
    public boolean cancelJob(AsyncHttpJob job) {
        // Returns true for any non-null job, even one already running or finished.
        boolean success = true;
        if (job != null) {
            job.setCancelJob(true);
        } else {
            success = false;
        }

        return success;
    }

    public static boolean isValidHttpRequest() {
        return validHttpRequest;
    }

}
