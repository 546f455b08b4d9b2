/*
 * Routes three screen events (ScreenOn, ScreenOff, ScreenOnUser) to one caller-supplied callback
 * through the EventReceiverManager singleton. The constructor builds one GenericEventForwarder per
 * event type. registerListeners then hands each forwarder to the manager under a key string built
 * by decode. The static unregisterListeners removes the same three types under that same key, so
 * it needs no instance. The static initializer must run initKeys before decode is used, because
 * decode mixes those keys into every character. Every method also advances the shared
 * flowState/flowIndex counters.
 */
package com.branevel;

import android.content.Intent;

import com.cipher.runtime.KeyMixer;
import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.async.ICallback;
import com.branevel.core.async.SuccessCallback;
import com.branevel.core.log.ILogger;
import com.branevel.core.log.Logger;
import com.branevel.core.util.GenericEventType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class EventListenerRegistry {
    /**
     * Each method sets one of these two counters to the other plus a constant, modulo 128, so both
     * stay within 0..127.
     */
    static int flowState = 1;
    /**
     * keyLong, keyChar and keyInt are XORed into every decoded character; initKeys assigns them.
     */
    private static long keyLong;
    private static char keyChar;
    private static int keyInt;
    final static ILogger logger;
    static int flowIndex;
    /**
     * Shared by all three forwarders, so every screen event reaches this single callback.
     */
    private final ICallback<GenericEventType> callback;
    private Map<GenericEventType, SuccessCallback<Intent>> listeners;

    /**
     * Returns the static logger and advances the flow counters on the way.
     */
    static ILogger access$000() {
        int z = flowState + 57;
        flowIndex = z % 128;
        ILogger result = logger;
        if (z % 2 != 0) {
            int i = 87 / 0;
        }
        int z2 = flowState + 113;
        flowIndex = z2 % 128;
        int i2 = z2 % 2;
        return result;
    }

    EventListenerRegistry(ICallback<GenericEventType> callback) {
        this.callback = callback;
        // The map is keyed by event type, so each type has exactly one forwarder.
        this.listeners = new HashMap();
        this.listeners.put(GenericEventType.ScreenOn, new GenericEventForwarder(this, this.callback, GenericEventType.ScreenOn));
        this.listeners.put(GenericEventType.ScreenOff, new GenericEventForwarder(this, this.callback, GenericEventType.ScreenOff));
        this.listeners.put(GenericEventType.ScreenOnUser, new GenericEventForwarder(this, this.callback, GenericEventType.ScreenOnUser));
    }

    final void registerListeners() {
        int z = flowIndex + 15;
        flowState = z % 128;
        int i = z % 2;
        Iterator<Map.Entry<GenericEventType, SuccessCallback<Intent>>> iterator;
        try {
            // lets the catch below name the checked exception
            if (false) {
                throw (IllegalAccessException) null;
            }
            decode("", "", '\0', 0, "").intern();
            // Only reached if the decode call above did not throw.
            iterator = this.listeners.entrySet().iterator();
        } catch (IllegalAccessException e) {
            CaughtExceptionManager.handleException(e);
            decode("", "", '\0', 0, "").intern();
            // Leaves before any listener is registered.
            return;
        }
        int z2 = flowState + 125;
        flowIndex = z2 % 128;
        int i2 = z2 % 2;
        try {
            if (false) {
                throw (IllegalAccessException) null;
            }
            while (iterator.hasNext()) {
                Map.Entry<GenericEventType, SuccessCallback<Intent>> entry = iterator.next();
                // HashMap iteration order is unspecified, so the three registrations may happen in
                // any order, all under the same key.
                EventReceiverManager.getInstance().registerCallback(entry.getKey(), decode("", "", '\uf359', -1825589436, "").intern(), entry.getValue());
            }
        } catch (IllegalAccessException e) {
            CaughtExceptionManager.handleException(e);
            decode("", "", '\0', 0, "").intern();
            // If an exception is thrown partway through, the forwarders already registered stay
            // registered and the rest are skipped.
            return;
        }
        int z3 = flowState + 25;
        flowIndex = z3 % 128;
        if (z3 % 2 != 0) {
            int i3 = 49 / 0;
        }
    }

    static void unregisterListeners() {
        int z = flowIndex + 79;
        flowState = z % 128;
        int i = z % 2;
        try {
            decode("", "", '\u38e5', 0, "").intern();
            // Uses the same key arguments as registerListeners, so these calls remove exactly
            // those registrations.
            EventReceiverManager.getInstance().unregisterCallback(GenericEventType.ScreenOff, decode("", "", '\uf359', -1825589436, "").intern());
            EventReceiverManager.getInstance().unregisterCallback(GenericEventType.ScreenOn, decode("", "", '\uf359', -1825589436, "").intern());
            EventReceiverManager.getInstance().unregisterCallback(GenericEventType.ScreenOnUser, decode("", "", '\uf359', -1825589436, "").intern());
        } catch (IllegalAccessException e) {
            CaughtExceptionManager.handleException(e);
            decode("", "", '\u57c4', 0, "").intern();
            return;
        }
        int z2 = flowState + 17;
        flowIndex = z2 % 128;
        int i2 = z2 % 2;
    }

    /**
     * Decodes an obfuscated string.
     */
    private static String decode(String keySource, String stateSource, char firstMask, int stateOffset, String data) {
        // Needs non-null inputs. stateSource needs at least three characters, and keySource needs
        // at least four when data is non-empty.
        Object keyObject = keySource;
        int i4 = flowIndex + 63;
        flowState = i4 % 128;
        int i5 = i4 % 2;
        char[] dataChars = data != null ? data.toCharArray() : null;
        char[] stateChars = stateSource != null ? stateSource.toCharArray() : null;
        if (keySource != null) {
            int i6 = flowState + 89;
            flowIndex = i6 % 128;
            int i7 = i6 % 2;
            keyObject = keySource.toCharArray();
        }
        // Works on copies, so the mask, the offset and KeyMixer.mix never change the caller's
        // strings.
        char[] key = ((char[]) keyObject).clone();
        char[] state = stateChars.clone();
        key[0] = (char) (firstMask ^ key[0]);
        state[2] += (char) stateOffset;
        int length = dataChars.length;
        char[] decoded = new char[length];
        for (int i = 0; i < length; i++) {
            KeyMixer.mix(key, state, i);
            // The key slot rotates with i: i=0 reads key[3], i=1 reads key[0], i=4 reads key[3]
            // again. The XOR is computed as a long, and the char cast keeps only the low 16 bits.
            decoded[i] = (char) (dataChars[i] ^ key[(i + 3) % 4] ^ keyLong ^ keyInt ^ keyChar);
        }
        return new String(decoded);
    }

    static {
        // Runs before logger is built and before any decode call can read the keys.
        initKeys();
        logger = new Logger();
        int z = flowState + 75;
        flowIndex = z % 128;
        if (z % 2 != 0) {
            int i2 = 33 / 0;
        }
    }

    /**
     * Assigns fixed values, so calling it again restores the same keys.
     */
    static void initKeys() {
        keyInt = 1468534099;
        keyChar = 0;
        keyLong = 0;
    }
}
