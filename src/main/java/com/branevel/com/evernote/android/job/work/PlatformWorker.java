/*
 * Runs a scheduled job request as a WorkManager Worker. doWork takes the job id from the worker's
 * tags and loads the pending JobRequest through JobProxy.Common. For a transient request it also
 * fetches the stored extras Bundle, then executes the request and maps Job.Result.SUCCESS to
 * success and any other outcome to failure. onStopped looks up the live Job for the same id
 * through JobManager and cancels it if one exists. The static counters flowState and flowCounter
 * are rewritten modulo 128 by most methods and pick which branch runs.
 */
package com.branevel.com.evernote.android.job.work;

import android.content.Context;
import android.os.Bundle;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cipher.core.CharCipher;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.work.PlatformWorkerAccess;
import com.branevel.core.log.ILogger;
import com.branevel.core.log.Logger;

@SuppressWarnings("unused")
public class PlatformWorker extends Worker {

    /**
     * Set only by initDecodeKey during static initialization and read by decryptString.
     */
    private static long decodeKey;
    private static int flowCounter;
    private static final ILogger logger;
    private static int flowState = 1;

    static {
        initDecodeKey();
        logger = new Logger();
        // flowCounter still holds its default 0 here, so flowState starts at (0 + 107) % 128 =
        // 107.
        flowState = (flowCounter + 107) % 128;
    }

    public PlatformWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        int jobId = getJobId();
        try {
            Result result;
            JobProxy.Common common = new JobProxy.Common(getApplicationContext(), new JobCat(PlatformWorker.class), jobId);

            JobRequest request = common.getPendingRequest(true, true);
            // The 13/22 ternary is true exactly when request is non-null; a null request goes
            // straight to failure below.
            if ((request == null ? 13 : 22) != 13) {

                Bundle transientExtras = null;
                if (request.isTransient()) {
                    flowState = (flowCounter + 123) % 128;

                    if ((flowState % 2 != 0 ? 1 : 10) != 1) {
                        transientExtras = PlatformWorkerAccess.getBundle(jobId);
                        // counter-driven branch that always throws NullPointerException
                        int length = ((Object[]) null).length;
                    } else {
                        transientExtras = PlatformWorkerAccess.getBundle(jobId);
                    }
                    // True only when the transient request has no stored Bundle; the worker then
                    // fails without executing the job.
                    if ((transientExtras != null ? 'Y' : (char)19) != 'Y') {
                        flowCounter = (flowState + 87) % 128;
                        decryptString("").intern();
                        return Result.failure();
                    }
                }
                Job.Result jobResult = common.executeJobRequest(request, transientExtras);
                // True when the job finished with anything other than SUCCESS, so RESCHEDULE and
                // FAILURE both become failure.
                if ((jobResult != Job.Result.SUCCESS ? 30 : 6) != 6) {
                    result = Result.failure();
                }
                else {
                    flowState = (flowCounter + 41) % 128;
                    result = Result.success();
                }
            } else {
                result = Result.failure();
            }
            return result;
        } finally {
            // Runs once the id is known, whether the job succeeded, failed or threw, so the stored
            // bundle for this id is removed.
            PlatformWorkerAccess.cleanUpBundle(jobId);
        }
    }

    @Override
    public void onStopped() {
        flowState = (flowCounter + 71) % 128;

        int jobId;
        Job job;
        // The '#'/'R' ternary selects this branch when flowState is even.
        if ((flowState % 2 == 0 ? '#' : 'R') != 'R') {

            jobId = getJobId();
            JobManager jobManager = JobManager.create(getApplicationContext());
            job = jobManager.getJob(jobId);
            // counter-driven branch that always throws NullPointerException
            ((PlatformWorker) null).hashCode();

            // A null job means JobManager has nothing running for this id, so there is nothing to
            // cancel.
            boolean jobManagerCanceledWorker = job != null;
            if (!jobManagerCanceledWorker) {
                decryptString("").intern();
                Integer.valueOf(jobId);
                return;
            }
        }
        else {

            jobId = getJobId();
            JobManager jobManager = JobManager.create(getApplicationContext());
            job = jobManager.getJob(jobId);
            boolean jobManagerCanceledWorker = job != null;
            // True when no Job was found for the id, which returns early without cancelling.
            if ((jobManagerCanceledWorker ? '+' : '1') != '+') {
                decryptString("").intern();
                Integer.valueOf(jobId);
                return;
            }
        }
        flowState = (flowCounter + 79) % 128;

        // Reached only when the lookup returned a non-null Job.
        job.cancel();
        decryptString("").intern();
    }

    private int getJobId() {
        // Every id lookup advances flowCounter from flowState, e.g. 107 gives (107 + 3) % 128 =
        // 110.
        flowCounter = (flowState + 3) % 128;

        // PlatformWorkerAccess derives the id from the tags WorkManager attached to this worker.
        int jobId = PlatformWorkerAccess.getJobIdFromTags(getTags());
        if ((flowCounter % 2 == 0 ? (char)4 : 'S') == 'S') {
            // counter-driven branch that always throws NullPointerException
            int length = ((Object[]) null).length;
        }
        return jobId;
    }

    private static String decryptString(String string) {
        flowState = (flowCounter + 33) % 128;

        char data[] = (char[]) ((string != null) ? string.toCharArray() : string);

        data = CharCipher.decode(decodeKey, data);

        // Starts at 4 because the first four characters act as a repeating key, read through
        // data[i % 4].
        for (int i = 4; i < data.length; i++) {
            flowCounter = (flowState + 83) % 128;

            if ((flowCounter % 2 == 0 ? (char) 5 : '@') != '@') {
                // Each character is XORed with one of the four key characters and with its offset
                // past the prefix times decodeKey; the cast keeps the low 16 bits.
                data[i] = (char) (int) ((data[i]) ^ (data[i % 4]) ^ ((i - 4) * decodeKey));
            }
            else {
                data[i] = (char) (int) (((data[i]) & (data[i + 2])) + ((i >>> 2) - decodeKey));
                // together with the loop increment this advances by 66
                i += 65;
            }
        }

        // The four key characters are dropped, so the result is four characters shorter than the
        // decoded array.
        return new String(data, 4, data.length - 4);
    }

    static void initDecodeKey() {
        decodeKey = 5551058786121370034L;
    }
}
