/*
 * Keeps a disk-backed queue of request items and uploads them one at a time through the network
 * manager. The queue is stored in a folder named by the MD5 of the store id. start() switches the
 * network manager on, sets the running flag and begins draining. Draining peeks the head item and
 * sends it with a callback that receives this queue and the item's key. When the queue is empty,
 * the listener is told setBusy(true), or the queue stops if the listener is gone. A matching local
 * message calls stop() at any time.
 */
package com.branevel;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.branevel.core.Exceptions.ExceptionManager;
import com.branevel.core.io.BaseRestrictedFolder;
import com.branevel.core.io.IRestrictedFolder;
import com.branevel.core.io.ObjRequestItem;
import org.json.JSONObject;
import com.branevel.core.log.ILogger;
import com.branevel.core.log.Logger;
import com.branevel.core.messaging.LocalMessageReceiver;
import com.branevel.core.messaging.LocalMessagesManager;
import com.branevel.core.network.INetworkManager;
import com.branevel.core.network.IRequest;
import com.branevel.core.network.NetworkCallback;
import com.branevel.core.security.SecureUtility;
import com.branevel.core.util.SerializeException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

final class OfflineRequestQueue {

    static final ILogger logger;

    /**
     * Callbacks the queue consults while draining: isAvailable gates sending, and setBusy is told
     * false on stop or when unavailable, and true when nothing is left to send.
     */
    interface QueueListener {
        boolean isAvailable();

        void onRequestError();

        void onSendFailed();

        void setBusy(boolean busy);
    }

    // Control-flow counters; oddCounter always stays odd, evenCounter always even.
    static int oddCounter = 1;
    static int evenCounter = 0;
    // Key and character table used to decode the obfuscated strings.
    private static long stringKey;
    private static char[] encodedChars;
    private final Context context;
    final IRestrictedFolder<ObjRequestItem> requestQueue;
    private final INetworkManager networkManager;

    /**
     * Held weakly so the queue never keeps its listener alive; once the listener is collected,
     * drainQueue sends without asking availability and an empty queue leads to stop() instead of
     * setBusy.
     */
    WeakReference<QueueListener> listenerRef;
    /**
     * Gates all sending: drainQueue does nothing unless this is true, and stop() acts only while
     * it is true.
     */
    private AtomicBoolean running;
    private LocalMessageReceiver stopReceiver;

    static {
        initStrings();
        logger = new Logger();
        evenCounter = (oddCounter + 97) % 128;
    }

    OfflineRequestQueue(String storeId, Context context, INetworkManager networkManager, QueueListener listenerRef) {
        // Any local message matching the filter registered at the end of the constructor turns the
        // queue off through stop().
        stopReceiver = new LocalMessageReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                OfflineRequestQueue.this.stop();
            }
        };
        decodeString(10, '\u2f77', 0).intern();
        this.listenerRef = new WeakReference<>(listenerRef);
        this.running = new AtomicBoolean(false);
        this.context = context;
        // Hashing the store id gives each store its own folder under the storage root, so two
        // stores with different ids never share items; 10485760 is the cap passed to the folder.
        this.requestQueue = new BaseRestrictedFolder<>(new File(DeviceInfoFactory.getStorageRoot(context), SecureUtility.md5(storeId)), 10485760L);
        this.networkManager = networkManager;
        LocalMessagesManager.getInstance(context).registerReceiver(this.stopReceiver, new IntentFilter(decodeString(36, '\0', 10).intern()));
    }

    final void start() {
        oddCounter = (evenCounter + 93) % 128;
        decodeString(10, '\u2f77', 0).intern();
        decodeString(10, '\u48d4', 46).intern();
        // A second start() while running does not restart the network manager; it only tries to
        // send again.
        if (this.running.get()) {
            decodeString(10, '\u2f77', 0).intern();
            decodeString(26, '\0', 56).intern();
            drainQueue();
            return;
        }
        // The network manager starts and the flag is set before draining, because drainQueue
        // returns without sending while running is false.
        this.networkManager.start(this.context);
        this.running.set(true);
        drainQueue();
        oddCounter = (evenCounter + 111) % 128;
    }

    final void stop() {
        oddCounter = (evenCounter + 111) % 128;
        decodeString(10, '\u2f77', 0).intern();
        decodeString(9, '\u5c16', 82).intern();
        // Calling stop() twice is harmless, since the second call finds the flag already cleared
        // and does nothing.
        if (this.running.get()) {
            this.running.set(false);
            this.networkManager.stop();
            QueueListener listener = this.listenerRef.get();
            if (listener != null) {
                listener.setBusy(false);
                oddCounter = (evenCounter + 67) % 128;
            }
        }
    }

    final void drainQueue() {
        oddCounter = (evenCounter + 59) % 128;
        if (this.running.get()) {
            QueueListener listener = this.listenerRef.get();
            if (listener != null) {
                oddCounter = (evenCounter + 69) % 128;
                // An unavailable listener pauses sending; nothing is removed, so the items are
                // still there for the next drainQueue().
                if (!listener.isAvailable()) {
                    decodeString(10, '\u2f77', 0).intern();
                    decodeString(55, '\u136e', 91).intern();
                    listener.setBusy(false);
                    return;
                }
            }
            decodeString(10, '\u2f77', 0).intern();
            decodeString(37, '\0', 146).intern();
            sendNext();
            return;
        }
        decodeString(10, '\u2f77', 0).intern();
        decodeString(49, '\0', 183).intern();
        oddCounter = (evenCounter + 75) % 128;
    }

    private void sendNext() {
        decodeString(10, '\u2f77', 0).intern();
        decodeString(29, '\0', 232).intern();
        ObjRequestItem next = null;
        boolean queueEmpty = false;
        // Unreadable items are dropped and the next one is tried.
        while (next == null && !queueEmpty) {
            evenCounter = (oddCounter + 41) % 128;
            boolean failed;
            try {
                // The loop ends either with an item to send or with an empty queue. A
                // SerializeException or NullPointerException on peek is reported, and the head is
                // removed so the next item can be tried. For example, one unreadable head followed
                // by a good item costs one removal and two peeks.
                next = this.requestQueue.peek();
                failed = false;
            } catch (SerializeException e) {
                ExceptionManager.handleCaughtException(e, SDKSection.DC.getValue());
                decodeString(76, '\0', 261).intern();
                this.requestQueue.remove();
                failed = true;
            } catch (NullPointerException e) {
                ExceptionManager.handleCaughtException(e, SDKSection.DC.getValue());
                decodeString(76, '\0', 261).intern();
                this.requestQueue.remove();
                failed = true;
            }
            if (!failed && next == null) {
                evenCounter = (oddCounter + 89) % 128;
                queueEmpty = true;
            }
        }
        if (next != null) {
            decodeString(37, '\0', 337).intern();
            // The item is paired with the first key from keysSet(), which becomes the key its
            // callback is built with.
            sendItem(next, this.requestQueue.keysSet().iterator().next());
            return;
        }
        decodeString(57, '\0', 374).intern();
        // The queue is empty here; a live listener is told setBusy(true), otherwise the whole
        // queue shuts down.
        QueueListener listener = this.listenerRef.get();
        if (listener != null) {
            listener.setBusy(true);
            return;
        }
        stop();
    }

    private void sendItem(ObjRequestItem item, String key) {
        oddCounter = (evenCounter + 99) % 128;
        decodeString(10, '\u2f77', 0).intern();
        decodeString(22, '\0', 431).intern();
        // The upload takes the stored URL and data unchanged, and its outcome goes to a callback
        // bound to this item's key.
        IRequest request = UploadRequests.buildUpload(item.getUrl(), item.getData(), createCallback(key));
        this.networkManager.addToRequestQueue(request, decodeString(21, '\0', 453).intern());
        oddCounter = (evenCounter + 79) % 128;
    }

    private NetworkCallback<JSONObject> createCallback(String key) {
        decodeString(10, '\u2f77', 0).intern();
        decodeString(46, '\u70b8', 474).intern();
        // The callback gets this queue as well as the key, so it can work on the queue once the
        // request finishes.
        QueuedRequestCallback connectionCallback = new QueuedRequestCallback(this, key);
        evenCounter = (oddCounter + 119) % 128;
        return connectionCallback;
    }

    // Decodes a string from the encoded character table.
    private static String decodeString(int length, char key, int offset) {
        oddCounter = (evenCounter + 81) % 128;
        char[] chars = new char[length];
        // Each output char is the table entry at offset+index, XORed with index times stringKey
        // and with key, then cut to 16 bits. offset+length must not exceed the 520 table entries,
        // or the array access throws.
        for (int index = 0; index < length; index++) {
            oddCounter = (evenCounter + 105) % 128;
            chars[index] = (char) (encodedChars[offset + index] ^ index * stringKey ^ key);
        }
        String decoded = new String(chars);
        oddCounter = (evenCounter + 71) % 128;
        return decoded;
    }

    static void initStrings() {
        try {
            stringKey = 5302398593178628459L;
            char[] chars = new char[520];
            // ByteBuffer reads big-endian by default, so each two bytes form one char; filling 520
            // chars needs 1040 bytes, and fewer bytes make get() throw BufferUnderflowException.
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 520);
            encodedChars = chars;
        } catch (UnsupportedEncodingException e) {
            // ISO-8859-1 is a charset every Java platform must support, so this wrap only turns
            // the checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
