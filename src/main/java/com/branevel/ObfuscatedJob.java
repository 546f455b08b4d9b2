/*
 * Runs as an abstract base for background jobs scheduled through the Android Job library, whose
 * subclasses supply the work in runJobCode. onRunJob sets up the AppConfig environment and the
 * error reporter, stamps preferences and names the thread after the job tag. It then compares the
 * time since the tag's last success and last start against a minimum interval built from the job's
 * interval and flex. When the run goes ahead, finishJob stores start times, runs the subclass
 * code, saves telemetry and maps its ResultCode to a Job.Result. Preference writes are buffered
 * and applied in onRunJob's finally block.
 */
package com.branevel;

import com.strings.cipher.XxteaCipher;
import com.evernote.android.job.Job;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.branevel.core.Exceptions.ExceptionManager;
import com.branevel.core.log.Logger;
import com.branevel.core.storage.ISharedPreferences;
import com.branevel.core.util.SerializeException;
import com.branevel.core.util.TelemetryJobInfo;
import com.branevel.core.util.TelemetryUtils;

import java.util.concurrent.TimeUnit;

abstract class ObfuscatedJob extends Job {
    /**
     * Key and character table read by decode, both set by initTables in the static block before
     * any decode call.
     */
    private static long cipherKey;
    private static char[] charTable;
    /**
     * Static counters shared by all instances and both classes' methods; decode chooses its
     * formula from the parity of stateA + 53.
     */
    private static int stateA = 1;
    private static int stateB;
    /**
     * Assigned at the start of each onRunJob, so it is null until the first run.
     */
    protected AppConfig environment;

    static {
        initTables();
        new Logger();
        stateB = (stateA + 61) % 128;
        if ((stateA + 61) % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Returns the AppConfig from the current or last onRunJob, so subclasses should read it from
     * runJobCode, not from a constructor.
     */
    protected final AppConfig getEnvironment() {
        AppConfig preferencesContext;
        stateB = (stateA + 83) % 128;
        if ((stateA + 83) % 2 != 0) {
            preferencesContext = this.environment;
            int length = ((Object[]) null).length;
        } else {
            preferencesContext = this.environment;
        }
        return preferencesContext;
    }

    /**
     * Returns one of the ResultCode constants; finishJob treats any thrown Throwable as FAILURE
     * and any value other than SUCCESS or FAILURE as RESCHEDULE.
     */
    protected abstract int runJobCode();

    @Override // com.branevel.com.evernote.android.job.Job
    public Job.Result onRunJob(Job.Params params) {
        // The error reporter gets the same context so failures reported during this run carry it.
        AppConfig preferencesContext = new AppContextWrapper(getContext());
        this.environment = preferencesContext;
        ErrorReporter errorReporter = ErrorReporter.getInstance();
        errorReporter.setContext(preferencesContext);
        errorReporter.setToken(MetaGuard.readValidatedName(preferencesContext.getContext()));
        ISharedPreferences preferences = DeviceInfoFactory.getPreferences(this.environment.getContext());
        Job.Result result;
        try {
            // Stamps entry time under a fixed key before any check, so it is written even when the
            // run is skipped.
            preferences.putLongValue(decode(4, '\u6b9b', 36).intern(), System.currentTimeMillis());
            try {
                Thread currentThread = Thread.currentThread();
                currentThread.getName();
                // Renaming needs a non-empty tag; a tag that parses to a JobRecord is shown by its
                // value, any other tag as it stands, and a failure here is reported without
                // stopping the job.
                if (getParams() != null && getParams().getTag() != null && getParams().getTag().length() > 0) {
                    String tag = getParams().getTag();
                    JobRecord jobRecord = DeviceInfoFactory.parseJobType(getParams().getTag());
                    currentThread.setName(String.format(decode(3, '\u4026', 0).intern(), jobRecord == null ? tag : String.valueOf(jobRecord.getValue())));
                    decode(33, '\ufe5e', 3).intern();
                }
                stateB = (stateA + 11) % 128;
            } catch (Throwable th) {
                ExceptionManager.handleCaughtException(th, SDKSection.DC.getValue());
            }
            // Missing values default to 0, so a first run sees elapsed times equal to the epoch
            // millis and passes both checks.
            long startTime = preferences.getLong(startKey(), 0L).longValue();
            long successTime = preferences.getLong(successKey(), 0L).longValue();
            decode(11, '\ueed0', 98).intern();
            decode(15, '\ue8f7', 109).intern();
            long now = System.currentTimeMillis();
            long sinceSuccess = now - successTime;
            long sinceStart = now - startTime;
            // This one-second default stays only for a one-off job whose extras carry no positive
            // interval.
            long minInterval = TimeUnit.SECONDS.toMillis(1L);
            // The job is skipped when it comes too soon after the last success or the last start
            boolean tooSoon = false;
            if (getParams().isPeriodic()) {
                long intervalMs = getParams().getIntervalMs();
                long flexMs = getParams().getFlexMs();
                // Example: interval 900000 ms and flex 300000 give 300000, which is not below
                // flex; with flex 360000 the result 180000 is below flex, so 900000 - 360000 =
                // 540000 is used.
                minInterval = intervalMs - 2L * flexMs;
                if (minInterval < flexMs) {
                    minInterval = intervalMs - flexMs;
                }
                if (sinceSuccess < minInterval) {
                    decode(79, '\u70d6', 124).intern();
                    Long.valueOf(sinceSuccess);
                    getParams().getTag();
                    tooSoon = true;
                }
            } else {
                // A one-off job reads its interval and flex from extras, defaulting both to 0, and
                // then uses the same formula as a periodic job.
                PersistableBundleCompat extras = params.getExtras();
                long intervalMs = extras.getLong(decode(8, '\ud8ca', 203).intern(), 0L);
                long flexMs = extras.getLong(decode(4, '\0', 211).intern(), 0L);
                if (intervalMs > 0L) {
                    minInterval = intervalMs - 2L * flexMs;
                    if (minInterval < flexMs) {
                        minInterval = intervalMs - flexMs;
                    }
                    if (sinceSuccess < minInterval) {
                        decode(79, '\u70d6', 124).intern();
                        Long.valueOf(sinceSuccess);
                        getParams().getTag();
                        tooSoon = true;
                    }
                }
            }
            boolean shouldRun = false;
            if (!tooSoon) {
                // A start time that is still stored means an earlier run began and did not reach
                // the reset after finishJob; it blocks a new run until minInterval has passed
                // since that start.
                if (sinceStart >= minInterval) {
                    shouldRun = true;
                } else {
                    int next = stateB + 75;
                    stateA = next % 128;
                    if (next % 2 == 0) {
                        decode(26, '\u3014', 830).intern();
                    } else {
                        decode(81, '\u3014', 215).intern();
                    }
                    Long.valueOf(sinceStart);
                    getParams().getTag();
                }
            }
            // A skipped run reports SUCCESS to the scheduler, so the job is not retried early, and
            // reports the thread name to ExceptionManager.
            if (!shouldRun) {
                decode(29, '\0', 40).intern();
                getParams().getTag();
                ExceptionManager.handleCaughtException(new ThreadNameException(Thread.currentThread().getName()), SDKSection.DC.getValue());
                return Job.Result.SUCCESS;
            }
            result = finishJob(preferences);
            // Clearing the start time marks this run as complete, so the next run's start check
            // compares against 0.
            preferences.putLongValue(startKey(), 0L);
            AnalyticsService.start(getContext().getApplicationContext());
        } finally {
            decode(29, '\u7136', 69).intern();
            // Runs on every path, including the early skip, so all values put above are applied.
            preferences.applyAllValues();
        }
        stateB = (stateA + 65) % 128;
        return result;
    }

    /**
     * Sets both start keys to the same time, so the check in onRunJob can see an unfinished run.
     */
    private Job.Result finishJob(ISharedPreferences iSharedPreferences) {
        long currentTimeMillis = System.currentTimeMillis();
        iSharedPreferences.putLongValue(startKey(), currentTimeMillis);
        iSharedPreferences.putLongValue(getParams().getTag() + decode(8, '\0', 296).intern(), currentTimeMillis);
        boolean succeeded = false;
        int resultCode = ResultCode.FAILURE;
        try {
            // Any Throwable from the subclass is reported and becomes FAILURE, so a crash still
            // reaches telemetry and yields a result.
            resultCode = runJobCode();
        } catch (Throwable th) {
            ExceptionManager.handleCaughtException(th, SDKSection.DC.getValue());
            resultCode = ResultCode.FAILURE;
        } finally {
            // Duration is measured in finally, so failed runs are timed as well.
            long duration = System.currentTimeMillis() - currentTimeMillis;
            JobRecord jobRecord = DeviceInfoFactory.parseJobType(getParams().getTag());
            if (resultCode == ResultCode.SUCCESS) {
                stateA = (stateB + 29) % 128;
                succeeded = true;
            }
            // A tag of no known job type has no telemetry record.
            if (jobRecord != null) {
                TelemetryJobInfo telemetryJobInfo = new TelemetryJobInfo(succeeded, jobRecord.getValue(), duration);
                try {
                    TelemetryUtils.saveJobInfoEvent(TelemetryUtils.getTelemetryJobInfoPersistence(TelemetryUtils.getJobInfoEventFile()), telemetryJobInfo);
                    stateB = (stateA + 53) % 128;
                } catch (SerializeException e) {
                    ExceptionManager.handleCaughtException(e, SDKSection.J.getValue());
                }
            }
        }
        // Only success moves the success time, which is what the too-soon check in onRunJob reads;
        // for example a code of 3 leaves it and yields RESCHEDULE.
        if (resultCode == ResultCode.SUCCESS) {
            iSharedPreferences.putLongValue(successKey(), System.currentTimeMillis());
            return Job.Result.SUCCESS;
        }
        if (resultCode == ResultCode.FAILURE) {
            return Job.Result.FAILURE;
        }
        return Job.Result.RESCHEDULE;
    }

    @Override // com.branevel.com.evernote.android.job.Job
    public void onReschedule(int newJobId) {
        int next = stateB + 5;
        stateA = next % 128;
        if (next % 2 != 0) {
            return;
        }
        ((ObfuscatedJob) null).superHashCode();
    }

    /**
     * Holds the int codes runJobCode may return: SUCCESS 1, FAILURE 2, RESCHEDULE 3.
     */
    static final class ResultCode {
        private static int[] keyTable;
        private static int stateB;
        public static final int SUCCESS;
        public static final int FAILURE;
        public static final int RESCHEDULE;
        private static final int[] codes;
        private static int nextState;

        static {
            nextState = 1;
            initTables();
            decodeName(new int[]{}, 7).intern();
            SUCCESS = 1;
            decodeName(new int[]{}, 7).intern();
            FAILURE = 2;
            decodeName(new int[]{}, 10).intern();
            RESCHEDULE = 3;
            codes = new int[]{1, 2, 3};
            stateB = 0;
            int next = stateB + 65;
            nextState = next % 128;
            if (next % 2 == 0) {
                int trap = 54 / 0;
            }
        }

        /**
         * Returns a clone, so callers cannot change the shared codes array.
         */
        public static int[] values() {
            stateB = (nextState + 107) % 128;
            int[] copy = codes.clone();
            nextState = (stateB + 9) % 128;
            return copy;
        }

        // Decrypts pairs of packed ints into chars with the key table
        private static String decodeName(int[] data, int length) {
            // Each pair of ints gives four chars, the high and low 16 bits of each; after
            // XxteaCipher transforms the block with a clone of keyTable, it is written at index *
            // 2 and the result is cut to length chars.
            char[] block;
            char[] chars;
            int[] key;
            int index;
            int next = nextState + 55;
            stateB = next % 128;
            if (next % 2 == 0) {
                block = new char[4];
                chars = new char[data.length << 1];
                key = keyTable.clone();
                index = 0;
            } else {
                block = new char[5];
                chars = new char[data.length / 1];
                key = keyTable.clone();
                index = 1;
            }
            while (index < data.length) {
                block[0] = (char) (data[index] >> 16);
                block[1] = (char) data[index];
                int nextIndex = index + 1;
                block[2] = (char) (data[nextIndex] >> 16);
                block[3] = (char) data[nextIndex];
                XxteaCipher.transform(block, key, false);
                int offset = index << 1;
                chars[offset] = block[0];
                chars[offset + 1] = block[1];
                chars[offset + 2] = block[2];
                chars[offset + 3] = block[3];
                index += 2;
                stateB = (nextState + 105) % 128;
            }
            String result = new String(chars, 0, length);
            stateB = (nextState + 51) % 128;
            return result;
        }

        /**
         * Sets the key table used by decodeName; the static block calls it before any decodeName
         * call.
         */
        static void initTables() {
            keyTable = new int[]{};
        }

        protected ResultCode() {
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }

    /**
     * Appends a fixed suffix to the job tag, so each tag keeps its own success time.
     */
    private String successKey() {
        String key = getParams().getTag() + decode(12, '\ua761', 304).intern();
        stateB = (stateA + 53) % 128;
        return key;
    }

    /**
     * Same pattern as successKey with another suffix, giving the per-tag start time that finishJob
     * sets and onRunJob resets to 0.
     */
    private String startKey() {
        String key = getParams().getTag() + decode(10, '\u1c35', 316).intern();
        stateB = (stateA + 123) % 128;
        return key;
    }

    // Decodes a string of the given length from the character table
    private static String decode(int length, char key, int offset) {
        char[] chars = new char[length];
        int index = 0;
        stateB = (stateA + 71) % 128;
        while (index < length) {
            int next = stateA + 53;
            stateB = next % 128;
            if (next % 2 != 0) {
                chars[index] = (char) (charTable[offset * index] * (index | cipherKey) % key);
                index += 101;
                continue;
            }
            chars[index] = (char) (charTable[offset + index] ^ index * cipherKey ^ key);
            index++;
        }
        String result = new String(chars);
        stateB = (stateA + 9) % 128;
        return result;
    }

    /**
     * Sets the key and table decode reads; the static block calls it before the first decode.
     */
    static void initTables() {
        cipherKey = 209427730693048587L;
        charTable = new char[]{};
    }
}
