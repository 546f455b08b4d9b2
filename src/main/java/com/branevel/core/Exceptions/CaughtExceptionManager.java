/*
 * Forwards exceptions to a registered ICaughtExceptionHandler on a dedicated background thread.
 * The first setCaughtExceptionHandler call starts a HandlerThread whose onLooperPrepared builds a
 * Handler on that looper with the static callback. handleException wraps a Throwable in a Message
 * and posts it, and the callback, running on that thread, passes msg.obj to the registered
 * handler. Both public methods synchronize on the class. The handler field, however, is written
 * from the background thread, and until it is set, exceptions are dropped.
 */
package com.branevel.core.Exceptions;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

@SuppressWarnings({"unused", "ConstantConditions"})
public class CaughtExceptionManager {

    // Stays null until the background looper has been prepared.
    private static Handler handler;
    private static HandlerThread handlerThread;
    private static int decodeKey;
    private static int flowState = 1;
    private static ICaughtExceptionHandler exceptionHandler;
    private static Handler.Callback callback;
    private static int flowCounter;

    static {
        initDecodeKey();
        callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                if (msg.obj != null) {

                    Throwable e = (Throwable)msg.obj;
                    // The handler is read when the message is delivered, not when it was posted,
                    // so replacing it also affects queued exceptions.
                    getExceptionHandler().handleException(e);

                    return true;
                }

                // Returning false leaves messages without a payload unhandled.
                return false;
            }
        };
        // With flowState still 1, flowCounter becomes (1 + 15) % 128 = 16.
        flowCounter = (flowState + 15) % 128;
    }

    static HandlerThread getHandlerThread() {
        flowCounter = (flowState + 17) % 128;

        HandlerThread thread = handlerThread;
        if (flowCounter % 2 != 0) {
            // counter-driven branch that always throws NullPointerException
            ((CaughtExceptionManager) null).hashCode();
        }
        flowCounter = (flowState + 23) % 128;

        if (flowCounter % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return thread;
    }

    static ICaughtExceptionHandler getExceptionHandler() {
        flowState = (flowCounter + 105) % 128;

        ICaughtExceptionHandler current = exceptionHandler;
        if (flowState % 2 == 0) {
            // counter-driven branch that always throws NullPointerException
            ((CaughtExceptionManager) null).hashCode();
        }
        return current;
    }

    static Handler.Callback getCallback() {
        flowCounter = (flowState + 95) % 128;

        Handler.Callback current = callback;
        if (flowCounter % 2 != 0) {
            // counter-driven branch that always throws NullPointerException
            int length = ((Object[]) null).length;
        }
        return current;
    }

    static Handler setHandler(Handler newHandler) {
        flowState = (flowCounter + 101) % 128;

        boolean even = flowState % 2 == 0;
        handler = newHandler;
        if (even) {
            // counter-driven branch that always throws NullPointerException
            ((CaughtExceptionManager) null).hashCode();
        }
        return newHandler;
    }

    public static synchronized void setCaughtExceptionHandler(ICaughtExceptionHandler handler) {
        flowState = (flowCounter + 67) % 128;

        // Only the first call starts the thread; later calls only replace exceptionHandler.
        if (handlerThread == null) {
            handlerThread = new HandlerThread(decryptString(42, true, 1, "", 231).intern()) {
                @Override
                protected void onLooperPrepared() {
                    super.onLooperPrepared();

                    // Runs on the new thread once its Looper exists, so getLooper returns at once
                    // and the callback runs on this thread.
                    setHandler(new Handler(getHandlerThread().getLooper(), getCallback()));
                }
            };
            handlerThread.start();
        }
        // The thread may not have set handler yet, so exceptions reported right after this call
        // can still be dropped.
        exceptionHandler = handler;
        flowState = (flowCounter + 81) % 128;

    }

    public static synchronized void handleException(final Throwable e) {
        // Both the registered handler and the thread's Handler must exist; otherwise nothing is
        // delivered.
        if ((exceptionHandler != null ? ',' : 'G') == ',' && handler != null) {
            flowCounter = (flowState + 35) % 128;

            try {
                Message msg = Message.obtain();
                msg.obj = e;
                handler.sendMessage(msg);
                // Returning here skips the counter update at the end, which runs only when
                // delivery is skipped or sending throws.
                return;
            }
            catch (Throwable t) {
                decryptString(9, false, 8, "", 240).intern();
            }
        }
        flowCounter = (flowState + 57) % 128;

        if (flowCounter % 2 != 0) {
            // counter-driven branch that always throws ArithmeticException
            int quotient = 18 / 0;
        }
    }

    // Adds key to each of the first len characters and subtracts decodeKey. It then rotates left
    // by swapLen and optionally reverses the result.
    private static String decryptString(int len, boolean reversed, int swapLen, String data, int key) {
        flowState = (flowCounter + 35) % 128;

        if (flowState % 2 == 0) {
            // counter-driven branch that always throws NullPointerException
            int length = ((Object[]) null).length;
        }

        char[] dataChar = (char[])((data != null) ? data.toCharArray() : (data));
        char[] newData = new char[len];

        for (int i = 0; i < len; i++) {
            // Char arithmetic wraps modulo 65536 because of the cast and the compound subtraction.
            newData[i] = (char) (dataChar[i] + key);
            newData[i] -= decodeKey;
        }

        if (swapLen > 0) {
            char[] temp = new char[len];
            System.arraycopy(newData, 0, temp, 0, len);
            // Rotates left by swapLen, e.g. len 5, swapLen 2 turns a b c d e into c d e a b.
            System.arraycopy(temp, 0, newData, len - swapLen, swapLen);
            System.arraycopy(temp, swapLen, newData, 0, len - swapLen);
        }

        if (reversed) {
            char[] temp = new char[len];

            for (int i = 0; i < len; i++) {
                temp[i] = newData[len - i - 1];
            }

            newData = temp;
        }

        String result = new String(newData);
        flowCounter = (flowState + 43) % 128;

        return result;
    }

    static void initDecodeKey() {
        decodeKey = 138;
    }
}
