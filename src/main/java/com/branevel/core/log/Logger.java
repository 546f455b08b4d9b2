package com.branevel.core.log;

import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.util.Utility;

import java.lang.reflect.Method;
import java.util.Locale;

public class Logger implements ILogger
{
    // Log levels for filtering purposes.
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;

    // A debugging switch.
    protected static boolean mIsEnabled;
    /**
     * Defines the log level for the logger to be modified.
     */
    protected static int mCurrentLevel;

    private String mTag = null;

    /**
     * Logging methods resolved by reflection when the class is loaded.
     */
    private static Method userMethod;
    private static Method errorMethod;
    private static String defaultTag;

    private static long xorKey;
    private static char[] encodedChars;

    static
    {
        initTables();
    }

    static
    {
        Logger.defaultTag = decodeString(10, '\ud1ce', 92).intern();
        Logger.mCurrentLevel = Logger.VERBOSE;
        Logger.mIsEnabled = true;
        try
        {
            final Method[] methods = Class.forName(decodeString(12, '\u58ce', 102).intern() + decodeString(4, '\u0000', 114).intern()).getMethods();
            for (final Method method : methods)
            {
                if (decodeString(1, '\u0000', 118).intern().equals(method.getName()))
                {
                    Logger.errorMethod = method;
                }
                else if (decodeString(1, '\uc378', 119).intern().equals(method.getName()))
                {
                    Logger.userMethod = method;
                }
            }
        }
        catch (final Throwable e)
        {
            CaughtExceptionManager.handleException(e);
            decodeString(6, '\ufadf', 120).intern();
            decodeString(18, '\u0000', 126).intern();
            e.getMessage();
        }
    }

    public Logger()
    {
        // nothing to do
    }

    public Logger(final String tag)
    {
        this.mTag = tag;
    }

    /**
     * @param tag
     *            the defaultTag to set
     */
    public static void setGlobalDefaultTag(final String tag)
    {
        Logger.defaultTag = tag;
    }

    @Override
    public void setTag(final String tag)
    {
        this.mTag = tag;
    }

    /**
     * Defines the level for logger. Values outside {@link #VERBOSE}..{@link #ASSERT} are ignored.
     *
     * @param level
     *            the new level
     */
    public static void setLevel(final int level)
    {
        if ((level >= Logger.VERBOSE) && (level <= Logger.ASSERT))
        {
            Logger.mCurrentLevel = level;
        }
    }

    /**
     * Returns current logger level.
     */
    @Override
    public int currentLevel()
    {
        return Logger.mCurrentLevel;
    }

    /**
     * Verbose log.
     */
    @Override
    public void v(final String msg, final Object... args)
    {
        if (Logger.mIsEnabled && (Logger.mCurrentLevel <= Logger.VERBOSE))
        {
            getCallerTag();
            decodeString(3, '\0', 0).intern();
        }
    }

    /**
     * Debug log.
     */
    @Override
    public void d(final String msg, final Object... args)
    {
        if (Logger.mIsEnabled && (Logger.mCurrentLevel <= Logger.DEBUG))
        {
            getCallerTag();
            decodeString(3, '\0', 0).intern();
        }
    }

    /**
     * Info log.
     */
    @Override
    public void i(final String msg, final Object... args)
    {
        if (Logger.mIsEnabled && (Logger.mCurrentLevel <= Logger.INFO))
        {
            getCallerTag();
            decodeString(3, '\0', 0).intern();
        }
    }

    /**
     * Warning log.
     */
    @Override
    public void w(final String msg, final Object... args)
    {
        if (Logger.mIsEnabled && (Logger.mCurrentLevel <= Logger.WARN))
        {
            getCallerTag();
            decodeString(3, '\0', 0).intern();
        }
    }

    /**
     * Error log.
     */
    @Override
    public void e(final String msg, final Object... args)
    {
        if (!Logger.mIsEnabled)
        {
            return;
        }

        if (Logger.mCurrentLevel <= Logger.ERROR)
        {
            getCallerTag();
            decodeString(3, '\0', 0).intern();
        }
    }

    /**
     * Error log.
     */
    @Override
    public void e(final Throwable throwable)
    {
        if (Logger.mIsEnabled && (Logger.mCurrentLevel <= Logger.ERROR))
        {
            getCallerTag();
            decodeString(3, '\0', 0).intern();
        }
    }

    /**
     * Error log.
     */
    @Override
    public void e(final Throwable throwable, final String msg, final Object... args)
    {
        if (Logger.mIsEnabled && (Logger.mCurrentLevel <= Logger.ERROR))
        {
            getCallerTag();
            decodeString(3, '\0', 0).intern();
        }
    }

    /**
     * Assert log.
     */
    @Override
    public void s(final String msg, final Object... args)
    {
        if (Logger.mIsEnabled && (Logger.mCurrentLevel <= Logger.ASSERT))
        {
            getCallerTag();
            decodeString(3, '\0', 0).intern();
        }
    }

    /**
     * Assert-level log.
     */
    @Override
    public void x(final String msg, final Object... args)
    {
        if (Logger.mIsEnabled && (Logger.mCurrentLevel <= Logger.ASSERT))
        {
            getCallerTag();
            decodeString(3, '\0', 0).intern();
        }
    }

    /**
     * Logs through the error method resolved at class load.
     *
     * @param message
     *            message to log
     * @param arguments
     *            arguments to format the message - if any
     */
    @Override
    public void error(final String message, final Object... arguments)
    {
        if (Logger.mIsEnabled && (Logger.mCurrentLevel <= Logger.ASSERT))
        {
            final String cleanedMsg = getCallerTag() + decodeString(3, '\0', 0).intern() + String.format(java.util.Locale.US, message, arguments);
            try
            {
                Logger.errorMethod.invoke(null, new Object[] { this.mTag != null ? this.mTag : Logger.defaultTag, cleanedMsg, null });
            }
            catch (final Throwable e)
            {
                CaughtExceptionManager.handleException(e);
                e.getMessage();
            }
        }
    }

    /**
     * Logs through the user method resolved at class load.
     *
     * @param message
     *            message to log
     * @param arguments
     *            arguments to format the message - if any
     */
    @Override
    public void user(final String message, final Object... arguments)
    {
        if (mIsEnabled && (mCurrentLevel <= ASSERT))
        {
            final String cleanedMsg = getCallerTag() + Logger.decodeString(3, '\0', 0).intern() + String.format(java.util.Locale.US, message, arguments);
            try
            {
                userMethod.invoke(null, new Object[] { this.mTag != null ? this.mTag : Logger.defaultTag, cleanedMsg, null });
            }
            catch (final Throwable e)
            {
            	CaughtExceptionManager.handleException(e);
                e.getMessage();
            }
        }
    }

    /**
     * Returns a String with the file name and line number of the caller.
     */
    @Override
    public String getLogLine()
    {
        try
        {
            final StackTraceElement stackTrace = Thread.currentThread().getStackTrace()[4];
            final String fileName = stackTrace.getFileName();
            final int lineNumber = stackTrace.getLineNumber();
            return decodeString(1, '\0', 3).intern() + fileName + decodeString(1, '\0', 4).intern() + lineNumber + decodeString(1, '\0', 5).intern();
        }
        catch (final Exception e)
        {
        	CaughtExceptionManager.handleException(e);
            e.getMessage();
            return "";
        }
    }

    /**
     * Returns a tag for the calling thread and, when the stack is deep enough, the calling class.
     *
     * @return caller tag
     */
    private static String getCallerTag()
    {
        String threadTag = Thread.currentThread().getName();
        try
        {
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            if (stackTrace.length < 5)
            {
                final String stackTraceString = Utility.getCurrentStacktrace(Thread.currentThread());
                final Exception e;
                try
                {
                    // noinspection all
                    e = Exception.class.getDeclaredConstructor(new Class[] { String.class }).newInstance(stackTraceString);
                }
                catch (final Throwable throwable)
                {
                    final Throwable cause = throwable.getCause();
                    if (cause != null)
                    {
                        throw Logger.<RuntimeException>rethrow(cause);
                    }
                    throw Logger.<RuntimeException>rethrow(throwable);
                }
                CaughtExceptionManager.handleException(e);
                decodeString(47, '\uc8f0', 11).intern();
            }
            else
            {
                final String callerTag = stackTrace[4].getClassName();
                return String.format(Locale.ENGLISH, decodeString(5, '\u0e56', 6).intern(), threadTag, callerTag);
            }
        }
        catch (final Exception e)
        {
        	CaughtExceptionManager.handleException(e);
            decodeString(19, '\u0000', 73).intern();
        }

        return String.format(Locale.ENGLISH, decodeString(15, '\u97ce', 58).intern(), threadTag);
    }

    private static String decodeString(final int size, final char accumulator, final int offset)
    {
        final char[] out = new char[size];
        for (int i = 0; i < size ? (Boolean)(true) : (Boolean)(false); i++)
        {
            final long encodedChar = encodedChars[offset + i];
            final long key = xorKey;
            final long index = i * key;

            final char partlyDecoded = (char) (encodedChar ^ index);

            final char decodedChar = (char) (partlyDecoded ^ accumulator);

            out[i] = decodedChar;
        }

        return new String(out);
    }

    static void initTables()
    {
        xorKey = 9220316863878176559L;
        encodedChars = ("").toCharArray();
    }

    // Throws the given throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
