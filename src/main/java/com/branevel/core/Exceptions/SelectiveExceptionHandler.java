/*
 * Routes uncaught exceptions either to a listener or to the default handler that was installed
 * before this one. Constructing an instance installs it process-wide and remembers the handler it
 * replaced. Each incoming exception's stack frames are compared by substring against a set of
 * names: a match sends it only to the listener, and anything else is passed down the chain. A
 * static initializer sets up the tables read by the private string helper.
 */
package com.branevel.core.Exceptions;

import com.branevel.core.log.Logger;

import java.util.Set;

public class SelectiveExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Previous default handler, possibly null, in which case unmatched exceptions stop here.
     */
    private Thread.UncaughtExceptionHandler chainedHandler;
    private Set<String> ignoredNames;
    public interface Listener {
        void traceUncaughtException(Thread thread, Throwable e);
    }
    private Listener listener;

    public SelectiveExceptionHandler(Listener listener, Set<String> ignoredNames) {
        this.ignoredNames = ignoredNames;
        this.listener = listener;
        // Read before replacing the default; swapping these two lines would chain the handler to
        // itself and recurse forever.
        chainedHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Filtering needs both a name set and a listener; if either is null, every exception goes
        // to the chained handler.
        if(ignoredNames != null&& listener != null) {
            boolean skipException = false;
            try {
                StackTraceElement[] stack = e.getStackTrace();
                //loop through each stack line and check if we ignore it
                for(StackTraceElement stackTraceElement: stack){
                    // A frame matches when its text, e.g. app.Worker.run(Worker.java:12), contains
                    // any name such as Worker.run; the first match ends both loops, and an empty
                    // set matches nothing.
                    String stackLine = stackTraceElement.toString();
                    for(String ignoredException: ignoredNames){
                        if(stackLine != null && stackLine.contains(ignoredException)) {
                            skipException = true;
                            break;
                        }
                    }

                    if(skipException)
                        break;
                }
            } catch (Throwable ignored) {
                // A failure while reading frames is swallowed, and skipException keeps whatever it
                // was already set to.
                decode(-47, 2019970206, (short) 35, (byte) 0, -593338576).intern();
            }
            // Matched exceptions reach only the listener and are never passed to the chained
            // handler.
            if(skipException){
                listener.traceUncaughtException(t, e);
                return;
            }
            if(chainedHandler != null)
                chainedHandler.uncaughtException(t, e);
            return;
        }
        if(chainedHandler != null) {
            chainedHandler.uncaughtException(t, e);
            return;
        }
        decode(-76, 2019970206, (short) -45, (byte) 0, -593338615).intern();
    }

    // tables and offsets used by decode()
    private static int tableBase;
    private static byte[] byteTable;
    private static int lengthBias;
    private static int charBias;
    private static short[] shortTable;

    static {
        // Sets the tables before any later code in the class can call decode().
        initTables();
        new Logger();
    }

    // rebuilds an encoded string from the static tables
    private static String decode(int lengthSeed, int firstChar, short delta, byte mask, int offset) {
        // The length is lengthSeed plus lengthBias, and a result of exactly -1 means the length is
        // stored in the table at tableBase + offset. The first character is firstChar plus
        // charBias, and each later one adds (entry + delta) XOR mask to the previous character.
        StringBuilder builder = new StringBuilder();
        int length = lengthSeed + lengthBias;
        boolean lengthFromTable = length == -1;
        if (lengthFromTable) {
            if (byteTable != null) {
                length = (byte) (byteTable[tableBase + offset] + lengthBias);
            } else {
                length = (short) (shortTable[tableBase + offset] + lengthBias);
            }
        }

        if (length > 0) {
            // Starts at the last entry of the span, shifted by one when a length entry comes
            // before the data, and the loop walks backwards.
            int index = offset + length - 2 + tableBase + (lengthFromTable ? 1 : 0);
            char c = (char) (firstChar + charBias);
            builder.append(c);

            for (int n = 1; n < length; n++) {
                short step;
                if (byteTable == null) {
                    step = (short) (shortTable[index] + delta);
                } else {
                    step = (byte) (byteTable[index] + delta);
                }
                index--;
                c += step ^ mask;
                builder.append(c);
            }
        }

        return builder.toString();
    }

    static void initTables() {
        tableBase = 593338615;
        lengthBias = 116;
        charBias = -2019970089;
        byteTable = new byte[]{};
    }
}
