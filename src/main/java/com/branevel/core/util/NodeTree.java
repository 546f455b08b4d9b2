/*
 * Receives broadcast intents and passes each to the subclass's deliverIntent, either at once on
 * the calling thread or by posting it to a Handler on a dedicated HandlerThread. It also keeps,
 * per GenericEventType, a map of keyed weak callback references. Subclasses add to it through
 * registerCallback, which isTypeSupported gates and onCallbackRegistered observes, and
 * notifyCallbacks walks it to hand an intent to each callback still reachable. Subclasses decide
 * which types are supported and how the receiver attaches to a Context.
 */
package com.branevel.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.async.ICallback;
import com.branevel.core.log.Logger;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public abstract class NodeTree extends BroadcastReceiver {
    
    /**
     * Source characters read by charsFromTable, which XORs them with keyMultiplier and a per-call
     * offset.
     */
    private static char[] charTable;
    private static long keyMultiplier;

    static {
        // Runs once when the class loads, so the table and multiplier are set before any
        // constructor calls charsFromTable.
        initStaticData();
        new Logger();
    }

    /**
     * When true, onReceive calls deliverIntent synchronously on the receiving thread instead of
     * posting a Message.
     */
    private boolean returnOnDefaultThread = false;
    private Intent currentIntent;
    /**
     * Runs on callbackThread's looper and unpacks the ReceiverMessage posted by onReceive. A
     * Throwable from deliverIntent goes to CaughtExceptionManager and the message is reported as
     * unhandled.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        public final boolean handleMessage(Message msg) {
            if (msg.obj != null) {
                try {
                    ReceiverMessage rm = (ReceiverMessage) msg.obj;
                    NodeTree.this.deliverIntent(rm.context, rm.intent);
                    return true;
                } catch (Throwable t) {
                    CaughtExceptionManager.handleException(t);
                    return false;
                }
            };
            return false;
        }
    };
    /**
     * Volatile because both the constructor and onLooperPrepared write it, on different threads,
     * while onReceive reads it on a third.
     */
    private volatile Handler handler;
    private HandlerThread callbackThread;

    /**
     * Outer key is the event type and inner key is the caller's key. Weak references do not keep
     * callbacks alive, and cleared entries stay in the map until unregistered.
     */
    private Map<GenericEventType, Map<String, WeakReference<ICallback<Intent>>>> callbacksByType = new ConcurrentHashMap();

    public NodeTree() {
        Random seedGen = new Random();
        String thread_name = new StringBuilder().append(charsFromTable(3, '\uc5ac', 0).intern()).append(Math.abs(seedGen.nextInt()) % 100).toString();
        callbackThread = new HandlerThread(thread_name) {
            protected final void onLooperPrepared() {
                super.onLooperPrepared();
                // Executes on the new thread once its looper exists; it targets the same looper
                // and callback as the constructor's handler, so either assignment routes messages
                // identically.
                NodeTree.this.handler = new Handler(NodeTree.this.callbackThread.getLooper(), NodeTree.this.messageCallback);
            }
        };
        // The thread must be started first, since getLooper waits until the looper is prepared.
        this.callbackThread.start();
        this.handler = new Handler(this.callbackThread.getLooper(), this.messageCallback);
    }

    /**
     * Gets the currently processed intent.
     * @return The currently processed Intent.
     */
    final Intent getCurrentIntent() {
        // Holds the last intent passed to onReceive, which may differ from the one the handler
        // thread is currently delivering.
        return currentIntent;
    }

    public void setReturnCallbackOnDefaultThread(boolean doReturn) {
        returnOnDefaultThread = doReturn;
    }

    /**
     * Checks if there are any callbacks registered for the given Intent GenericEventType.
     * @param type             GenericEventType to check for callbacks. If null, checks for callbacks in all Intent types.
     * @return                 true if any callbacks were registered.
     */
    public boolean hasCallbacks(GenericEventType type) {
        charsFromTable(14, '\uc2bd', 3).intern();
        // A null type scans all types. A map holding only cleared references still counts as
        // having callbacks.
        if (type == null) {
            for (Map<String, WeakReference<ICallback<Intent>>> callbacks : callbacksByType.values()) {
                if (!callbacks.isEmpty()) {
                    return true;
                }
            }
            return false;
        }
        Map<String, WeakReference<ICallback<Intent>>> callbacks = callbacksByType.get(type);
        return callbacks != null && !callbacks.isEmpty();
    }

    /**
     * Type and key must not be null, because ConcurrentHashMap rejects null lookups with
     * NullPointerException. Returns false when the callback has been garbage collected.
     */
    public boolean isRegistered(GenericEventType type, String key) {
        charsFromTable(14, '\ude3d', 17).intern();
        Map<String, WeakReference<ICallback<Intent>>> callbacks = callbacksByType.get(type);
        if (callbacks == null || !callbacks.containsKey(key)) {
            return false;
        }
        return callbacks.get(key).get() != null;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Null context or intent is dropped before currentIntent is updated.
        if (intent == null || context == null) {
            return;
        }
        charsFromTable(16, '\u1e49', 31).intern();
        intent.getAction();
        this.currentIntent = intent;
        if (returnOnDefaultThread) {
            deliverIntent(context, intent);
            return;
        }
        if (handler != null) {
            Message message = Message.obtain();
            message.obj = new ReceiverMessage(context, intent);
            handler.sendMessage(message);
        }
    }

    /**
     * Passes the intent to every still reachable callback registered for the given type.
     */
    final void notifyCallbacks(GenericEventType type, Intent intent) {
        if (intent == null) {
            return;
        }
        charsFromTable(35, '\0', 47).intern();
        // Dereferences type outside the try block, so a null type throws instead of reaching
        // CaughtExceptionManager.
        type.toString();
        intent.getAction();
        try {
            Map<String, WeakReference<ICallback<Intent>>> callbacks = callbacksByType.get(type);
            if (callbacks == null) {
                charsFromTable(53, '\0', 82).intern();
                return;
            }
            // ConcurrentHashMap iteration is weakly consistent, so concurrent register or
            // unregister calls do not throw here.
            for (WeakReference<ICallback<Intent>> reference : callbacks.values()) {
                charsFromTable(43, '\u67dd', 135).intern();
                ICallback<Intent> callback = reference.get();
                if (callback == null) {
                    continue;
                }
                charsFromTable(38, '\0', 178).intern();
                callback.onFinished(intent);
            }
        } catch (Exception e) {
            charsFromTable(35, '\0', 216).intern();
            CaughtExceptionManager.handleException(e);
        }
    }

    public final boolean registerCallback(GenericEventType type, String key, ICallback<Intent> callback) {
        charsFromTable(18, '\0', 251).intern();
        if (!isTypeSupported(type)) {
            return false;
        }
        Map<String, WeakReference<ICallback<Intent>>> callbacks;
        // Makes the get-then-put atomic, so concurrent first registrations for one type share a
        // single inner map and no callback is lost.
        synchronized (callbacksByType) {
            callbacks = callbacksByType.get(type);
            if (callbacks == null) {
                callbacks = new ConcurrentHashMap<>();
                callbacksByType.put(type, callbacks);
            }
        }
        // The subclass hook runs before the entry is stored. Reusing a key replaces the earlier
        // reference.
        onCallbackRegistered(type, callback);
        callbacks.put(key, new WeakReference<>(callback));
        return true;
    }

    public final boolean unregisterCallback(GenericEventType type, String key) {
        charsFromTable(20, '\u0563', 269).intern();
        if (!isTypeSupported(type)) {
            return false;
        }
        Map<String, WeakReference<ICallback<Intent>>> callbacks = callbacksByType.get(type);
        // An unknown key or type yields false.
        if (callbacks != null && callbacks.containsKey(key)) {
            callbacks.remove(key);
            return true;
        }
        return false;
    }

    // Decodes a string stored in the character table.
    private static String charsFromTable(int len, char offs, int charTableStart) {
        char[] buf = new char[len];
        for (int i = 0; i < len; i++) {
            // Each char is the table char XOR (keyMultiplier*i) XOR offs, truncated to 16 bits. At
            // i=0 the product is zero, so the result is table char ^ offs. charTableStart+len must
            // not exceed the table length.
            buf[i] = (char) (charTable[charTableStart + i] ^ keyMultiplier * i ^ offs);
        }
        return new String(buf);
    }

    static void initStaticData() {
        keyMultiplier = 1880816012208236501L;
        charTable = new char[]{};
    }

    /**
     * Receives each intent on the receiving thread or the handler thread, depending on
     * returnOnDefaultThread.
     */
    abstract void deliverIntent(Context context, Intent intent);

    /**
     * Gates both registerCallback and unregisterCallback.
     */
    abstract boolean isTypeSupported(GenericEventType type);

    abstract void onCallbackRegistered(GenericEventType type, ICallback<Intent> callback);

    public abstract void registerReceiver(Context context);

    public abstract void unregisterReceiver(Context context);

    /**
     * Bundles context and intent so both travel through the single Message.obj field.
     */
    final class ReceiverMessage {
        private Context context;
        private Intent intent;

        private ReceiverMessage(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }
    }
}
