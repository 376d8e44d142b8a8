package com.bumptech.bumpapi.http;

import java.util.Vector;

public class Q {

    // actual queue to hold the AsyncHttpJob objects
    private static Vector<AsyncHttpJob> jobQueue = new Vector<AsyncHttpJob>();

    // shared instance
    private static Q instance = null;

    // this is used to make the singleton.
    public static Q getInstance() {
        if (instance == null) {
            instance = new Q();
        }
        return instance;
    }

    // Producer method
    public synchronized void addJob(AsyncHttpJob job) {
        jobQueue.addElement(job);
        // Wakes one waiting consumer per added job.
        notify(); // notifies the waiting threads.
    }

    // Consumer method
    public synchronized AsyncHttpJob getJob() {

        AsyncHttpJob job = null;

        // Waits once, not in a loop, so a consumer can get null after an interrupt or a wake with
        // no job.
        if (jobQueue.isEmpty()) {
            try {
                // Waiting for producer notification.
                wait();
            } catch (InterruptedException ie) {
                // keep the interrupt so the consumer can stop
                Thread.currentThread().interrupt();
            }
        }

        // double check is required to avoid following exception.
        // java.util.NoSuchElementException
        if (!jobQueue.isEmpty()) {
            job = jobQueue.elementAt(0);
            jobQueue.removeElementAt(0);
        }

        return job;
    }

    /**
     * Does not wake waiting consumers; they stay blocked until the next addJob.
     */
    public void removeAllElements() {
        jobQueue.removeAllElements();
    }

}
