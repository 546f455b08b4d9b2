/*
 * Receives a Boolean result from an asynchronous step, records it as an ACCEPTED or DECLINED popup
 * state through EulaPopupManager, then passes the recorded state to a SuccessCallback. The context
 * and callback are fixed at construction and used only in onFinished. Errors reported through
 * onError, and any Throwable raised while recording or notifying, go to
 * CaughtExceptionManager.handleException. The private decode routine deciphers character pairs
 * with four fixed key chars through PairCipher.
 */
package com.branevel;

import android.content.Context;

import com.strings.cipher.PairCipher;
import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.async.ICallback;
import com.branevel.core.async.SuccessCallback;

final class EulaDecisionCallback extends ICallback {
    // Flow counters; some parities deliberately raise runtime exceptions.
    private static int flowState;
    private static int flowSeed = 1;
    private static char cipherKey3 = '\u22b6';
    private static char cipherKey2 = '\ucbbf';
    private static char cipherKey1 = '\ucedc';
    private static char cipherKey4 = '\u1b47';
    /**
     * Context handed to setPopupState when the decision is stored; set once by the constructor.
     */
    private Context context;
    /**
     * Receives the PopupState returned by the manager rather than the raw Boolean, and is skipped
     * whenever the try block throws first.
     */
    private SuccessCallback callback;

    EulaDecisionCallback(Context context, SuccessCallback successCallback) {
        this.context = context;
        this.callback = successCallback;
    }

    @Override
    public final void onError(Object error) {
        int i = flowSeed + 39;
        flowState = i % 128;
        // The cast assumes onError is only given a Throwable; any other type throws
        // ClassCastException here.
        CaughtExceptionManager.handleException((Throwable) error);
        EulaPopupManager.getTag();
        decode("").intern();
        if (i % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        int j = flowSeed + 99;
        flowState = j % 128;
        if (j % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public final void onFinished(Object result) {
        // This cast sits outside the try, so a non-Boolean result escapes to the caller, while a
        // null Boolean fails at unboxing inside the try and reaches handleException.
        Boolean bool = (Boolean) result;
        EulaPopupManager.getTag();
        new StringBuilder().append(decode("").intern()).append(bool);
        try {
            EulaPopupManager.PopupState state;
            // false maps to DECLINED and true to ACCEPTED; both inner branches of the true case
            // store ACCEPTED.
            if (!bool.booleanValue()) {
                state = EulaPopupManager.setPopupState(this.context, EulaPopupManager.PopupState.DECLINED);
            } else {
                int i = flowState + 55;
                flowSeed = i % 128;
                if (i % 2 != 0) {
                    state = EulaPopupManager.setPopupState(this.context, EulaPopupManager.PopupState.ACCEPTED);
                } else {
                    state = EulaPopupManager.setPopupState(this.context, EulaPopupManager.PopupState.ACCEPTED);
                    // Always throws, so the callback is skipped on this path.
                    int zero = 54 / 0;
                }
            }
            this.callback.onFinished(state);
            int i = flowSeed + 99;
            flowState = i % 128;
        } catch (Throwable e) {
            EulaPopupManager.getTag();
            decode("").intern();
            // Exceptions are absorbed here and not rethrown, so the callback is not called again.
            CaughtExceptionManager.handleException(e);
        }
    }

    // Deciphers two chars at a time; the first output char holds the length.
    private static String decode(String str) {
        int i = flowState + 67;
        flowSeed = i % 128;
        if (i % 2 == 0) {
            ((EulaDecisionCallback) null).superHashCode();
        }
        char[] charArray = str != null ? str.toCharArray() : null;
        char[] deciphered = new char[charArray.length];
        char[] pair = new char[2];
        // Input is read as pairs at pos and pos+1, so an odd-length string throws
        // ArrayIndexOutOfBoundsException on its last char.
        for (int pos = 0; pos < charArray.length; pos += 2) {
            int j = flowState + 27;
            flowSeed = j % 128;
            pair[0] = charArray[pos];
            pair[1] = charArray[pos + 1];
            // PairCipher rewrites both chars of the pair in place, using the keys in the order
            // key1, key2, key3, key4.
            PairCipher.decipher(pair, cipherKey1, cipherKey2, cipherKey3, cipherKey4);
            deciphered[pos] = pair[0];
            deciphered[pos + 1] = pair[1];
        }
        char decodedLength = deciphered[0];
        // Slot 0 is skipped and decodedLength chars follow it: a deciphered array of 6 chars whose
        // first char is 3 yields chars 1 to 3, while a count above 5 would throw.
        String decoded = new String(deciphered, 1, decodedLength);
        int k = flowSeed + 43;
        flowState = k % 128;
        if (k % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return decoded;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
