package com.bumptech.bumpapi.http;

import java.io.InputStream;

// consume the job from queue and runs the thread.
public class HttpJobConsumerQ extends Thread {

    private final Q queue;
    private final AndroidHttpImpl http;

    HttpJobConsumerQ(Q queue) {
        this.queue = queue;
        this.http = new AndroidHttpImpl();
    }

    @Override
    public void run() {

        // loop until interrupted
        while (!isInterrupted()) {
            AsyncHttpJob job = null;
            try {
                // get the job from the top of the job queue
                job = queue.getJob();

                // proceed with http request only if job is present
                // and cancellation flag is not set.
                // If job is valid, initiate the transaction
                if (job != null && !job.isCancelJob()
                        && AsyncHttpQueue.isValidHttpRequest()) {
                    InputStream result = http.doRequest(job);
                    // Cancellation is checked again here, so a job cancelled during its request
                    // gets no success callback.
                    if (job.getDelegate() != null && !job.isCancelJob()) {
                        job.getDelegate()
                                .asyncSuccessForUrl(job, result);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // This also catches exceptions thrown by the success callback itself.
                if (job != null && job.getDelegate() != null) {
                    job.getDelegate().asyncFailureForUrl(
                            job, e);
                }
            }
        }

    }
}
