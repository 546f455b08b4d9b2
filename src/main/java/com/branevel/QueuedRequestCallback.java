/*
 * Handles the network outcome of one queued request, known by its key. Success removes the key
 * from the queue's requestQueue and calls drainQueue. If either of those throws, or if the request
 * fails, the queue's listener is told when listenerRef yields one; otherwise the queue is stopped.
 * Static counters are stepped on each call, and a static decoder builds strings from encoded
 * tables.
 */
package com.branevel;

import com.branevel.core.network.BaseNetworkError;
import com.branevel.core.network.NetworkCallback;

import java.util.Map;

final class QueuedRequestCallback implements NetworkCallback {

    // Control-flow counters; oddCounter always stays odd, evenCounter always even.
    private static int oddCounter = 1;
    private static int evenCounter = 0;
    // Tables and offsets used to decode the obfuscated strings.
    private static short[] encodedShorts;
    private static int lengthBias = 115;
    private static int indexBias = 389217100;
    private static int charBias = 1217870487;
    private static byte[] encodedBytes = {};
    private OfflineRequestQueue queue;
    private String key;

    QueuedRequestCallback(OfflineRequestQueue queue, String key) {
        this.queue = queue;
        this.key = key;
    }

    @Override
    public final void onError(Object err) {
        evenCounter = (oddCounter + 105) % 128;
        // Anything other than a BaseNetworkError here throws ClassCastException.
        BaseNetworkError error = (BaseNetworkError) err;
        decodeString(-116, -1217870404, (short) 7, (byte) 0, -389217100).intern();
        decodeString(-116, -1217870455, (short) 67, (byte) 0, -389217007).intern();
        error.toString();
        // With a listener present only onRequestError runs and the queue is not stopped here;
        // without one the queue stops.
        OfflineRequestQueue.QueueListener listener = this.queue.listenerRef.get();
        if (listener != null) {
            oddCounter = (evenCounter + 91) % 128;
            listener.onRequestError();
            return;
        }
        this.queue.stop();
    }

    @Override
    public final void onFinished(Object data) {
        oddCounter = (evenCounter + 65) % 128;
        decodeString(-116, -1217870404, (short) 7, (byte) 0, -389217100).intern();
        decodeString(-116, -1217870455, (short) 75, (byte) 0, -389217090).intern();
        try {
            // Removal precedes drainQueue so the finished request is gone before the queue moves
            // on; a failure in either lands in the catch.
            this.queue.requestQueue.remove(this.key);
            this.queue.drainQueue();
        } catch (Throwable e) {
            decodeString(-116, -1217870404, (short) 7, (byte) 0, -389217100).intern();
            decodeString(-116, -1217870455, (short) 50, (byte) 0, -389217042).intern();
            OfflineRequestQueue.QueueListener listener = this.queue.listenerRef.get();
            if (listener != null) {
                listener.onSendFailed();
                return;
            }
            this.queue.stop();
            evenCounter = (oddCounter + 123) % 128;
        }
    }

    // Decodes a string from the encoded tables, walking them backwards from the start index.
    private static String decodeString(int lengthSeed, int firstChar, short step, byte mask, int index) {
        StringBuilder builder = new StringBuilder();
        int length = lengthSeed + lengthBias;
        boolean fromTable;
        // A sum of -1 makes the length come from the table entry at indexBias plus index.
        if (length == -1) {
            evenCounter = (oddCounter + 17) % 128;
            fromTable = true;
        } else {
            fromTable = false;
        }
        if (fromTable) {
            evenCounter = (oddCounter + 25) % 128;
            if (encodedBytes != null) {
                length = (byte) (encodedBytes[indexBias + index] + lengthBias);
            } else {
                length = (short) (encodedShorts[indexBias + index] + lengthBias);
                evenCounter = (oddCounter + 19) % 128;
            }
        }
        if (length > 0) {
            // Starts at the last entry of the run and reads backwards; a table-read length adds
            // one so the length entry itself is skipped.
            int position = index + length - 2 + indexBias;
            int extra;
            if (fromTable) {
                evenCounter = (oddCounter + 7) % 128;
                extra = 1;
            } else {
                extra = 0;
            }
            position += extra;
            char c = (char) (firstChar + charBias);
            builder.append(c);
            for (int i = 1; i < length; i++) {
                oddCounter = (evenCounter + 117) % 128;
                short delta;
                // The byte table is used whenever encodedBytes is non-null.
                if (encodedBytes == null) {
                    delta = (short) (encodedShorts[position] + step);
                } else {
                    delta = (byte) (encodedBytes[position] + step);
                }
                position--;
                c += delta ^ mask;
                builder.append(c);
            }
        }
        return builder.toString();
    }

    @Override
    public final void onHeaders(Map map) {
        oddCounter = (evenCounter + 87) % 128;
    }
}
