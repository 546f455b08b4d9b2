/*
 * Forwards a finished event: when onFinished receives an Intent, a non-null callback gets the
 * stored GenericEventType instead of the Intent, and errors are dropped by SuccessCallback. Static
 * counters shared by all instances are stepped modulo 128 along the way, and a private decoder
 * rebuilds strings with a fixed long key.
 */
package com.branevel;

import android.content.Intent;

import com.cipher.runtime.LongKeyDecoder;
import com.branevel.core.async.ICallback;
import com.branevel.core.async.SuccessCallback;
import com.branevel.core.util.GenericEventType;

final class GenericEventForwarder extends SuccessCallback<Intent> {
    private static int flowState = 1;

    private static long decodeKey = 1028472449572380585L;

    private static int flowIndex = 0;
    private EventListenerRegistry registry;
    private ICallback callback;
    private GenericEventType eventType;

    GenericEventForwarder(EventListenerRegistry registry, ICallback callback, GenericEventType eventType) {
        this.registry = registry;
        this.callback = callback;
        this.eventType = eventType;
    }

    @Override
    public final void onFinished(Intent data) {
        if (this.callback != null) {
            int r0 = flowState + 17;
            flowIndex = r0 % 128;
            if (r0 % 2 == 0) {
                EventListenerRegistry.access$000();
                decode("").intern();
                this.eventType.toString();
            } else {
                EventListenerRegistry.access$000();
                decode("").intern();
                (new Object[0])[0] = this.eventType.toString();
            }
            // The callback is handed the stored event type; the received Intent is not passed on.
            this.callback.onFinished(this.eventType);
        }
        int r04 = flowState + 47;
        flowIndex = r04 % 128;
        int i3 = r04 % 2;
    }

    /**
     * Decodes an obfuscated string.
     */
    private static String decode(String str) {
        char[] cArr = null;
        if (str != null) {
            int r0 = flowIndex + 69;
            flowState = r0 % 128;
            cArr = str.toCharArray();
            if (r0 % 2 == 0) {
                ((GenericEventForwarder) null).super$hashCode();
            }
        }
        char[] r2 = LongKeyDecoder.decode(decodeKey, cArr);
        int r01 = flowIndex + 55;
        flowState = r01 % 128;
        int i1 = r01 % 2;
        // Chars from index 4 on are XORed with one of the first four chars and with their offset
        // times decodeKey; e.g. index 6 uses char 2 and offset 2.
        for (int i = 4; i < r2.length; i++) {
            r2[i] = (char) (((long) r2[i]) ^ (((long) r2[i % 4]) ^ ((long) (i - 4)) * decodeKey));
        }
        // The four leading key chars are dropped from the result.
        return new String(r2, 4, r2.length - 4);
    }

    private int super$hashCode() {
        return super.hashCode();
    }
}
