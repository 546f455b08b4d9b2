/*
 * Runs tasks one at a time on a dedicated HandlerThread. Each task travels as a Message's obj,
 * with its token as the what, and a shared callback executes it. A queue moves from NotStarted to
 * Starting when start() launches the thread, then to Ready once onLooperPrepared creates the
 * handler. Tasks posted while Starting are buffered with absolute due times and sent in
 * flushPendingTasks. quit() moves any state to Stopped, and later posts are ignored. The instance
 * monitor and pendingLock guard the state, the buffers and the handler.
 */
package com.branevel.core.async;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.log.ILogger;
import com.branevel.core.log.Logger;
import com.branevel.core.util.IContext;
import com.branevel.core.util.Status;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * T narrows what postTask accepts, but the callback only relies on the Task methods.
 */
public class AsyncTaskQueue<T extends Task>
{
    private static final ILogger logger;

    /**
     * These match android.os.Process thread priorities and are handed straight to the
     * HandlerThread constructor.
     */
    public static final int PRIORITY_FOREGROUND = -2;
    public static final int PRIORITY_BACKGROUND = 10;
    public static final int PRIORITY_DEFAULT = 0;

    /**
     * Filled by initStringTable and read by decodeString; both must be set before any decodeString
     * call.
     */
    private static long stringKey;
    private static char[] stringTable;

    /**
     * With both flags true, decodeMessage always takes its byte branch.
     */
    private static boolean messageUsesChars = true;
    private static boolean messageUsesBytes = true;
    private static char[] messageTable = {};
    private static int messageShift = 105;

    /**
     * initStringTable runs first so the table exists before anything else in the class can use it.
     */
    static
    {
        initStringTable();
        logger = new Logger();
    }

    /**
     * Returns true when the task finished, and false for a message without a task or a failed
     * task; false lets Handler fall through to its own handleMessage.
     */
    private final Handler.Callback messageCallback = new Handler.Callback()
    {
        @Override
        public final boolean handleMessage(final Message message)
        {
            if (message.obj == null)
            {
                // the message text is still built, but nothing is logged
                decodeMessage(null, 127, null, "").intern();
                return false;
            }

            Task task = (Task) message.obj;

            try
            {
                // Status goes Running, then FinishedSuccessfully before onFinished, so a callback
                // sees the final status. If onFinished throws, the catch below still sets
                // FinishedWithError.
                task.setTaskStatus(Status.Running);
                Object result = task.execute();
                task.setTaskStatus(Status.FinishedSuccessfully);
                task.onFinished(result);
                decodeMessage(null, 127, null, "").intern();
                String.format(decodeMessage(null, 127, null, "").intern(), task.getToken(), task.getTotalTime(), task.getExecutionTime());
            }
            catch (Throwable e)
            {
                // The failure is wrapped with the task's token and timings, reported, then given
                // to onError before the status becomes FinishedWithError.
                String errorMessage = String.format(decodeMessage(null, 127, null, "").intern(), task.getToken(), task.getTotalTime(), task
                        .getExecutionTime());
                CaughtExceptionManager.handleException(new Exception(errorMessage, e));
                decodeMessage(null, 127, null, "").intern();
                e.getMessage();
                task.onError(e);
                task.setTaskStatus(Status.FinishedWithError);
                return false;
            }
            return true;
        }
    };

    /**
     * Guards pendingTasks, pendingTimes and the switch to Ready.
     */
    private final Object pendingLock = new Object();

    private final HandlerThread handlerThread;

    /**
     * Tasks posted while Starting, in post order, parallel to pendingTimes.
     */
    private final List<T> pendingTasks = new ArrayList<>();
    // The uptime at which each pending task is due, by the task's index in pendingTasks.
    private final List<Long> pendingTimes = new ArrayList<>();

    private IContext context;
    private ICallback<Boolean> startCallback;

    /**
     * Volatile because stopTasks reads it without holding the monitor.
     */
    private volatile QueueState state;
    /**
     * Null until flushPendingTasks runs and again after quit, so handler users need the Ready
     * state.
     */
    private Handler handler;

    public AsyncTaskQueue(String name)
    {
        this(name, null);
    }

    public AsyncTaskQueue(String name, IContext context)
    {
        this(name, context, PRIORITY_DEFAULT);
    }

    /**
     * The thread is created but not started. Its onLooperPrepared runs on the new thread, and an
     * exception there is reported rather than killing the thread.
     */
    public AsyncTaskQueue(String name, IContext context, int priority)
    {
        if (name == null)
        {
            throw new NullPointerException(decodeString(51, '\0', 0).intern());
        }
        this.context = context;
        handlerThread = new HandlerThread(name, priority)
        {
            @Override
            protected final void onLooperPrepared()
            {
                try
                {
                    super.onLooperPrepared();
                    flushPendingTasks();
                }
                catch (Throwable e)
                {
                    CaughtExceptionManager.handleException(e);
                }
            }
        };
        state = QueueState.NotStarted;
    }

    /**
     * Only a NotStarted queue starts; any later call returns with no effect. The callback is
     * stored for flushPendingTasks to call with TRUE.
     */
    public synchronized void start(ICallback<Boolean> callback)
    {
        if (state != QueueState.NotStarted)
        {
            decodeString(42, '\0', 51).intern();
            state.toString();
            return;
        }
        startCallback = callback;
        handlerThread.start();
        state = QueueState.Starting;
    }

    /**
     * Drops every queued message but not a running task; it needs a non-null handler, so it only
     * works between Ready and quit.
     */
    public void removeAllTasks()
    {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Idempotent. Starting is read before state is overwritten, because a quit during startup is
     * finished by flushPendingTasks.
     */
    public synchronized void quit()
    {
        if (state == QueueState.Stopped)
        {
            return;
        }
        boolean starting = state == QueueState.Starting;
        state = QueueState.Stopped;

        if (handler == null)
        {
            // The looper is not prepared yet: flushPendingTasks quits it once it is.
            if (starting)
            {
                return;
            }
            // Reached only when quit is called before start.
            throw new IllegalStateException(decodeString(41, '\0', 93).intern());
        }
        // Queued messages are removed first, so quitting the looper cannot run them.
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quit();
        handler = null;
        // quitSafely exists only from API 18, so older versions fall back to quit.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            decodeString(21, '\ud0a3', 134).intern();
            String.valueOf(Build.VERSION.SDK_INT);
            handlerThread.quit();
        }
        else
        {
            decodeString(21, '\ud0a3', 134).intern();
            String.valueOf(Build.VERSION.SDK_INT);
            handlerThread.quitSafely();
        }
    }

    // Runs on the handler thread once its looper is ready and sends the tasks posted before that.
    private synchronized void flushPendingTasks()
    {
        // A quit during startup ends here: the looper is stopped, buffered tasks are never sent
        // and the start callback is not called.
        if (state == QueueState.Stopped)
        {
            handlerThread.quit();
            return;
        }
        handler = new Handler(handlerThread.getLooper(), messageCallback);
        synchronized (pendingLock)
        {
            for (T task : pendingTasks)
            {
                try
                {
                    decodeString(44, '\0', 155).intern();
                    String.valueOf(task.getToken());
                    Handler queueHandler = handler;
                    task.setContext(context);
                    // Buffered tasks keep their absolute uptime, so a task posted with a 200 ms
                    // delay at uptime 5000 still runs at 5200, or at once if that time has passed.
                    queueHandler.sendMessageAtTime(Message.obtain(null, task.getToken(), task), pendingTimes.get(pendingTasks.indexOf(task)));
                }
                catch (Throwable e)
                {
                    CaughtExceptionManager.handleException(e);
                }
            }
            pendingTasks.clear();
            pendingTimes.clear();
            // State becomes Ready under pendingLock, so every post is either buffered before this
            // flush or sent straight to the handler afterwards.
            state = QueueState.Ready;
        }

        // Called on the handler thread after the lock is released.
        if (startCallback != null)
        {
            startCallback.onFinished(Boolean.TRUE);
        }
    }

    public synchronized void postTask(T task)
    {
        postDelayedTask(task, 0L);
    }

    /**
     * A stopped queue ignores the task, while a NotStarted queue or a null task throws. Only tasks
     * in Initialize or FinishedSuccessfully may be posted, so a task already pending, running or
     * failed cannot be queued twice.
     */
    public synchronized void postDelayedTask(T task, long delayMillis)
    {
        if (state == QueueState.Stopped)
        {
            decodeString(48, '\ua2c3', 199).intern();
            return;
        }
        if (state == QueueState.NotStarted)
        {
            throw new IllegalStateException(decodeString(54, '\ubbb7', 247).intern());
        }
        if (task == null)
        {
            throw new NullPointerException(decodeString(18, '\0', 456).intern());
        }
        switch (task.getTaskStatus())
        {
            case Initialize:
            case FinishedSuccessfully:
                break;
            default:
                throw new IllegalStateException(decodeString(34, '\uefe9', 518).intern() + task.getTaskStatus());
        }

        decodeString(44, '\u3080', 474).intern();
        String.valueOf(task.getToken());
        task.setTaskStatus(Status.Pending);
        synchronized (pendingLock)
        {
            // Once Ready, the delay is relative to now. Before that, it is turned into an absolute
            // uptime and held until the flush.
            if (state == QueueState.Ready)
            {
                decodeString(40, '\0', 301).intern();
                String.valueOf(task.getToken());
                Handler queueHandler = handler;
                task.setContext(context);
                queueHandler.sendMessageDelayed(Message.obtain(null, task.getToken(), task), delayMillis);
            }
            else
            {
                decodeString(73, '\u603e', 341).intern();
                String.valueOf(task.getToken());
                pendingTasks.add(task);
                pendingTimes.add(SystemClock.uptimeMillis() + delayMillis);
            }
        }
    }

    /**
     * Removes queued messages whose what equals the token; a task already running is not
     * interrupted.
     */
    public void stopTasks(int token)
    {
        if (state == QueueState.Stopped)
        {
            decodeString(42, '\0', 414).intern();
            return;
        }
        // tasks are sent with their token as the message's what
        handler.removeMessages(token);
    }

    // Decodes a string from the encoded character table.
    private static String decodeString(int length, char key, int offset)
    {
        char[] result = new char[length];
        for (int i = 0; i < length; i++)
        {
            result[i] = (char) (int) (stringTable[offset + i] ^ i * stringKey ^ key);
        }
        return new String(result);
    }

    /**
     * Two bytes form each char through ByteBuffer's default big-endian order. A failure is
     * rethrown unchecked, which fails class initialisation.
     */
    static void initStringTable()
    {
        try
        {
            stringKey = -7737127527241616781L;
            char[] table = new char[552];
            ByteBuffer.wrap(""
                    .getBytes("")).asCharBuffer().get(table, 0, 552);
            stringTable = table;
        }
        catch (Throwable e)
        {
            throw sneakyThrow(e);
        }
    }

    // Decodes a message text, read in reverse order, through the message character table.
    private static String decodeMessage(int[] codes, int offset, String chars, String bytes)
    {
        byte[] byteData;
        try
        {
            byteData = bytes != null ? bytes.getBytes("") : null;
        }
        catch (UnsupportedEncodingException e)
        {
            throw sneakyThrow(e);
        }
        char[] charData = chars != null ? chars.toCharArray() : null;
        char[] table = messageTable;
        int shift = messageShift;
        if (!messageUsesBytes)
        {
            if (messageUsesChars)
            {
                int length = charData.length;
                char[] result = new char[length];
                for (int i = 0; i < length; i++)
                {
                    result[i] = (char) (table[charData[length - 1 - i] - offset] - shift);
                }
                return new String(result);
            }
            int length = codes.length;
            char[] result = new char[length];
            for (int i = 0; i < length; i++)
            {
                result[i] = (char) (table[codes[length - 1 - i] - offset] - shift);
            }
            return new String(result);
        }
        int length = byteData.length;
        char[] result = new char[length];
        for (int i = 0; i < length; i++)
        {
            result[i] = (char) (table[byteData[length - 1 - i] + offset] - shift);
        }
        return new String(result);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
    {
        throw (E) thrown;
    }
}
