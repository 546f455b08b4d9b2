package com.branevel;

import android.content.Context;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import com.branevel.core.Exceptions.ExceptionManager;
import com.branevel.core.log.ILogger;
import com.branevel.core.log.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class UsageTracker extends Thread {
    private final int intervalMillis = 4000;
    private String filesDir = null;
    private final Handler mainHandler;
    private boolean keepRunning = true;
    private volatile long elapsedMillis = 0;
    private volatile boolean stopped = false;
    private final Runnable tickTask;
    private static int stateCounter = 1;
    private static long decodeKey;
    private static char[] decodeTable;

    static {
        initDecodeTable();
    }

    private UsageTracker(byte b) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.tickTask = new Runnable() {
            @Override
            public final void run() {
                int i = stateCounter + 61;
                flowCounter = i % 128;
                elapsedMillis = 0;
                int j = stateCounter + 57;
                flowCounter = j % 128;
                int k = flowCounter + 99;
                stateCounter = k % 128;
                stopped = k % 2 == 0;
                int m = flowCounter + 113;
                stateCounter = m % 128;
            }
        };
    }

    private UsageTracker() {
        this((byte) 0);
    }

    private static final ILogger logger;

    static void startWorker(Context context) {
        int i = stateCounter + 19;
        flowCounter = i % 128;
        i %= 2;
        if (instance == null) {
            instance = new UsageTracker();
        }

        if (instance.filesDir == null) {
            instance.filesDir = context.getFilesDir().getAbsolutePath();
        }

        if (instance.getState() == Thread.State.NEW) {
            int j = stateCounter + 101;
            flowCounter = j % 128;
            j %= 2;
            if (j != 0) {
                instance.start();
                int zero = 56 / 0;
            } else {
                instance.start();
            }

        }
    }


    static void stopWorker() {
        int i = stateCounter + 7;
        flowCounter = i % 128;
        if (i % 2 != 0) {
            UsageTracker current = instance;
            int zero = 67 / 0;
            if (current == null) {
                int j = flowCounter + 7;
                stateCounter = j % 128;
                j %= 2;
                return;
            }
        } else if (instance == null) {
            int j = flowCounter + 7;
            stateCounter = j % 128;
            j %= 2;
            return;
        }


        instance.interrupt();
        instance = null;
        int j = flowCounter + 67;
        stateCounter = j % 128;
        j %= 2;
        int k = flowCounter + 7;
        stateCounter = k % 128;
        k %= 2;
    }

    @Override
    public final void run() {
        decryptString(19, '\000', 0).intern();
        decryptString(3, '\ua0f1', 19).intern();
        try {
            setName(decryptString(14, '\u3742', 22).intern());
            if (timestamps.isEmpty()) {
                decryptString(19, '\000', 0).intern();
                decryptString(8, '\u9d14', 349).intern();
                if (this.filesDir != null) {
                    File storageFile = getStorageFile();
                    List<Long> loaded = new ArrayList<Long>();
                    BufferedReader reader = null;
                    try {
                        try {
                            reader = new BufferedReader(new InputStreamReader(new FileInputStream(storageFile)));

                            String line;
                            for (; (line = reader.readLine()) != null; loaded.add(Long.valueOf(line))) {
                                int i = flowCounter + 5;
                                stateCounter = i % 128;
                                i %= 2;
                            }
                        } catch (Throwable e) {
                            ExceptionManager.handleCaughtException(e, SDKSection.DC.getValue());
                            decryptString(37, '\uaac0', 396).intern();
                            e.getMessage();
                        }
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                decryptString(39, '\u0b95', 357).intern();
                                e.getMessage();
                            }
                        }

                    }

                    timestamps = loaded;
                }
            }

            while (!this.isInterrupted()) {
                boolean postTick = false;
                if (elapsedMillis == 0) {
                    int i = stateCounter + 5;
                    flowCounter = i % 128;
                    postTick = i % 2 == 0;
                }

                elapsedMillis += 4000;
                if (postTick) {
                    mainHandler.post(tickTask);
                }
                try {
                    Thread.sleep(4000L);
                } catch (InterruptedException e) {
                    decryptString(19, '\000', 0).intern();
                    new StringBuilder().append(decryptString(13, '\u57eb', 36).intern()).append(e.getMessage())
                            .toString();
                    return;
                }

                if (elapsedMillis == 0 || stopped) {
                    if (cleanupPending) {
                        this.pruneOldEntries();
                    }
                    continue;
                }

                // Debugger checks are skipped while keepRunning is set
                if (!keepRunning) {
                    int i = stateCounter + 105;
                    flowCounter = i % 128;
                    if (i % 2 != 0) {
                        boolean debuggerConnected = Debug.isDebuggerConnected();
                        ((UsageTracker) null).hashCode();
                        if (debuggerConnected) {
                            decryptString(19, '\000', 0).intern();
                            decryptString(117, '\uf9ab', 49).intern();
                            stopped = true;
                            continue;
                        }
                    } else if (Debug.isDebuggerConnected()) {
                        decryptString(19, '\000', 0).intern();
                        decryptString(117, '\uf9ab', 49).intern();
                        stopped = true;
                        continue;
                    }
                    if (Debug.waitingForDebugger()) {
                        decryptString(19, '\000', 0).intern();
                        decryptString(117, '\uf9ab', 49).intern();
                        stopped = true;
                        continue;
                    }
                }

                decryptString(19, '\000', 0).intern();
                decryptString(19, '\000', 166).intern();
                appendTimestamp();
                stopped = true;
                int j = stateCounter + 39;
                flowCounter = j % 128;
                j %= 2;
            }
        } catch (Throwable e) {
            logger.error(decryptString(14, '\u509f', 185).intern(), e);
        }
    }

    private File getStorageFile() {
        int i = flowCounter + 93;
        stateCounter = i % 128;
        if (filesDir != null) {
            StringBuilder builder = new StringBuilder();
            builder.append(filesDir);
            builder.append(decryptString(1, '\u2391', 199).intern());
            builder.append(DeviceInfoFactory.getFlavorName());
            builder.append(decryptString(13, '\u7aeb', 200).intern());
            return new File(builder.toString());
        }

        int j = stateCounter + 27;
        flowCounter = j % 128;
        if (j % 2 != 0) {
            int zero = 10 / 0;
        }
        return null;
    }

    private boolean appendTimestamp() {
        int i = stateCounter + 49;
        flowCounter = i % 128;
        if (i % 2 != 0) {
            decryptString(97, '\u0000', 1).intern();
            (new Object[0])[0] = decryptString(105, '\u2623', 31402).intern();
            if (filesDir == null) {
                return false;
            }
        } else {
            decryptString(19, '\000', 0).intern();
            decryptString(17, '\u2623', 213).intern();
            if (filesDir == null) {
                return false;
            }
        }

        Long timestamp = System.currentTimeMillis() / 1000L;
        timestamps.add(timestamp);
        String line = new StringBuilder().append(timestamp.toString()).append(decryptString(1, '\000', 230).intern())
                .toString();
        File file = this.getStorageFile();
        boolean written = false;
        BufferedWriter writer = null;

        try {
            file.canWrite();
            if (file != null) {
                int j = flowCounter + 69;
                stateCounter = j % 128;
                if (!file.exists()) {
                    file.createNewFile();
                }

                if (!file.canWrite()) {
                    decryptString(21, '\u6f18', 231).intern();
                }

                writer = new BufferedWriter(new FileWriter(file, true), 1024);
                writer.write(line);
                written = true;
            }
        } catch (IOException e) {
            decryptString(53, '\000', 296).intern();
            e.getMessage();
        } finally {
            decryptString(7, '\u0000', 252).intern();
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    decryptString(37, '\u0000', 259).intern();
                    e.getMessage();
                }
            }

        }

        return written;
    }

    private void pruneOldEntries() {
        decryptString(19, '\000', 0).intern();
        decryptString(13, '\ue967', 433).intern();
        cleanupPending = false;
        long cutoff = System.currentTimeMillis() / 1000L - 2592000L;
        List<Long> filtered = new ArrayList<Long>();
        boolean changed = false;
        Iterator<Long> iterator = timestamps.iterator();
        while (iterator.hasNext()) {
            Long ts = iterator.next();
            if (ts.longValue() >= cutoff) {
                filtered.add(ts);
                int i = stateCounter + 25;
                flowCounter = i % 128;
                i %= 2;
            } else {
                int i = stateCounter + 107;
                flowCounter = i % 128;
                i %= 2;
                changed = true;
            }
        }

        if (changed) {
            timestamps = filtered;
            saveTimestamps(filtered);
        }
    }

    private void saveTimestamps(List<Long> timestampsToSave) {
        decryptString(19, '\000', 0).intern();
        decryptString(14, '\000', 446).intern();

        StringBuilder builder = new StringBuilder();
        Iterator<Long> iterator = timestampsToSave.iterator();
        while (iterator.hasNext()) {
            int i = stateCounter + 73;
            flowCounter = i % 128;
            i %= 2;

            builder.append(iterator.next().toString());
            builder.append(decryptString(1, '\000', 230).intern());
        }

        File file = this.getStorageFile();
        BufferedWriter writer = null;

        try {
            file.createNewFile();
            writer = new BufferedWriter(new FileWriter(file), 1024);
            writer.append(builder);
        } catch (IOException e) {
            decryptString(42, '\ua578', 460).intern();
            e.getMessage();
            if (writer == null) {
                int i = flowCounter + 113;
                stateCounter = i % 128;
                if (i % 2 == 0) {
                    ((UsageTracker) null).hashCode();
                }
            }
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    decryptString(37, '\000', 259).intern();
                    e.getMessage();
                }
            }
        }
    }


    static Stats getStats(Context context) {
        decryptString(19, '\000', 0).intern();
        decryptString(8, '\000', 502).intern();
        if (instance == null) {
            int i = flowCounter + 61;
            stateCounter = i % 128;
            i %= 2;
            return null;
        }

        UsageTracker current = instance;
        int i = flowCounter + 31;
        stateCounter = i % 128;
        if (i % 2 == 0) {
            String dir = current.filesDir;
            int zero = 95 / 0;
            if (dir == null) {
                current.filesDir = context.getFilesDir().getAbsolutePath();
            }
        } else if (current.filesDir == null) {
            current.filesDir = context.getFilesDir().getAbsolutePath();
        }

        cleanupPending = true;
        long nowSecs = System.currentTimeMillis() / 1000L;
        long oneDayAgo = nowSecs - 86400L;
        long oneWeekAgo = nowSecs - 604800L;
        long oneMonthAgo = nowSecs - 2592000L;
        int dayCount = 0;
        int weekCount = 0;
        int monthCount = 0;
        Iterator<Long> iterator = timestamps.iterator();

        while (iterator.hasNext()) {
            long ts = iterator.next();
            if (ts <= oneMonthAgo) {
                continue;
            }

            int j = flowCounter + 19;
            stateCounter = j % 128;
            if (j % 2 == 0) {
                monthCount += 49;
            } else {
                ++monthCount;
            }
            if (ts <= oneWeekAgo) {
                continue;
            }

            ++weekCount;
            if (ts > oneDayAgo) {
                int k = stateCounter + 63;
                flowCounter = k % 128;
                if (k % 2 != 0) {
                    dayCount += 39;
                } else {
                    ++dayCount;
                }
            }
        }

        return new Stats(dayCount, weekCount, monthCount);
    }

    // Decodes an obfuscated string from the decode table
    private static String decryptString(int length, char key, int offset) {
        char[] chars = new char[length];
        int index = 0;
        int step = flowCounter + 31;
        stateCounter = step % 128;

        while (true) {
            step %= 2;
            if (index >= length) {
                return new String(chars);
            }

            chars[index] = (char) ((int) (decodeTable[offset + index] ^ (long) index * decodeKey) ^ key);
            ++index;
            step = stateCounter + 7;
            flowCounter = step % 128;
        }
    }


    static void initDecodeTable() {
        decodeKey = 2495845637440390437L;
        decodeTable = new char[]{};
    }
    private static List<Long> timestamps;
    private static boolean cleanupPending;
    private static UsageTracker instance;
    private static int flowCounter;
    static {
        logger = new Logger();
        timestamps = new ArrayList<Long>();
        cleanupPending = false;
        instance = null;
        int i = stateCounter + 73;
        flowCounter = i % 128;

        if (i % 2 != 0) {
            try {
                Object[] array = null;
                int length = array.length;
            }
            catch (Throwable e) {
                throw e;
            }
        }
    }

    static final class Stats {
        final int dayCount;
        final int weekCount;
        final int monthCount;

        Stats(int dayCount, int weekCount, int monthCount) {
            this.dayCount = dayCount;
            this.weekCount = weekCount;
            this.monthCount = monthCount;
        }
    }
}
