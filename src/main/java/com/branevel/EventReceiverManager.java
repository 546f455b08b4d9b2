/*
 * Holds one process-wide manager that owns three system event receivers (screen, network and
 * package) and routes each callback registration to the receiver that matches its
 * GenericEventType. start registers all three and sets the registered flag only after every
 * registration succeeds; stop clears the flag first and then unregisters them. Adding or removing
 * callbacks is refused with IllegalAccessException while the flag is false, so start must run
 * first. Strings are rebuilt at run time from a static char table and a key set up in the static
 * initializer.
 */
package com.branevel;

import android.content.Context;
import android.content.Intent;

import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.async.ICallback;
import com.branevel.core.log.Logger;
import com.branevel.core.util.GenericEventType;
import com.branevel.core.util.NetworkEventsReceiver;
import com.branevel.core.util.PackageEventsReceiver;
import com.branevel.core.util.ScreenEventsReceiver;

@SuppressWarnings("all")
final class EventReceiverManager {
    private static char[] encodedChars;
    private static long stringKey;

    private final static EventReceiverManager INSTANCE;

    static {
        // This runs before anything else in the class, so the table and key are set before any
        // method can call decodeString.
        initStringTable();
        INSTANCE = new EventReceiverManager();
        new Logger();
    }

    static EventReceiverManager getInstance() {
        return INSTANCE; // NOPMD don't check for null value
    }

    private EventReceiverManager() {
    }

    private ScreenEventsReceiver screenReceiver;
    private NetworkEventsReceiver networkReceiver;
    private PackageEventsReceiver packageReceiver;

    /**
     * Only start sets this to true and only stop clears it; both callback methods read it as their
     * gate.
     */
    private boolean registered = false;

    final void start(Context context) {
        decodeString(7, '\ub847', 0).intern();
        try {
            screenReceiver = new ScreenEventsReceiver();
            screenReceiver.registerReceiver(context);

            networkReceiver = new NetworkEventsReceiver(context);
            decodeString(22, '\u201f', 7).intern();
            decodeString(27, '\ub087', 29).intern();
            networkReceiver.registerReceiver(context);

            packageReceiver = new PackageEventsReceiver();
            packageReceiver.registerReceiver(context);
            // Set last, so a failure in any of the three registrations leaves the flag false and
            // callback calls rejected; receivers registered before the failure stay registered.
            registered = true;
        } catch (Throwable tr) {
            // Failures go to the handler and are not rethrown, so a caller of start cannot tell
            // from the call whether it succeeded.
            CaughtExceptionManager.handleException(tr);
            decodeString(47, '\u72be', 56).intern();
        }
    }

    final void stop(Context context) {
        try {
            // Cleared before unregistering, so callback calls are refused even if an unregister
            // below throws. If start never ran, screenReceiver is null and the resulting
            // NullPointerException goes to the handler.
            registered = false;

            screenReceiver.unregisterReceiver(context);
            decodeString(22, '\u201f', 7).intern();
            decodeString(26, '\u0d22', 103).intern();
            networkReceiver.unregisterReceiver(context);
            packageReceiver.unregisterReceiver(context);
        } catch (Throwable tr) {
            CaughtExceptionManager.handleException(tr);
            decodeString(46, '\u5c43', 129).intern();
        }
    }

    // Throws IllegalAccessException without declaring it.
    final void registerCallback(GenericEventType event, String eventId, ICallback<Intent> callback) {
        try {
            decodeString(26, '\0', 175).intern();
            event.toString();
            if (!registered)
                throw new IllegalAccessException(decodeString(50, '\0', 201).intern());
            decodeString(33, '\u95c0', 251).intern();
            event.toString();
            // Each group of event types, including its All value, goes to exactly one receiver;
            // any other value falls to default and is ignored without error.
            switch (event) {
                case ScreenOff:
                case ScreenOn:
                case ScreenOnUser:
                case AllScreenEvents:
                    screenReceiver.registerCallback(event, eventId, callback);
                    break;
                case ConnectedByWiFi:
                case ConnectedByMobile:
                case NotConnected:
                case AllNetworkEvents:
                    networkReceiver.registerCallback(event, eventId, callback);
                    decodeString(22, '\u201f', 7).intern();
                    decodeString(38, '\u4883', 284).intern();
                    break;
                case PackageInstalled:
                case PackageRemoved:
                case PackageUpdated:
                case AllPackageEvents:
                    packageReceiver.registerCallback(event, eventId, callback);
                    break;
                default:
                    break;
            }
        } catch (Throwable tr) {
            // Every throwable, including the checked IllegalAccessException above, leaves this
            // method unchanged and undeclared.
            throw sneakyThrow(tr);
        }
    }

    /**
     * Uses the same gate and routing as registerCallback, but declares the checked exception, and
     * other throwables propagate as they are.
     */
    final void unregisterCallback(GenericEventType event, String eventId) throws IllegalAccessException {
        decodeString(28, '\0', 322).intern();
        event.toString();
        if (!registered)
            throw new IllegalAccessException(decodeString(50, '\0', 201).intern());
        decodeString(35, '\ubb2d', 350).intern();
        event.toString();
        switch (event) {
            case ScreenOff:
            case ScreenOn:
            case ScreenOnUser:
            case AllScreenEvents:
                screenReceiver.unregisterCallback(event, eventId);
                break;
            case ConnectedByWiFi:
            case ConnectedByMobile:
            case NotConnected:
            case AllNetworkEvents:
                networkReceiver.unregisterCallback(event, eventId);
                decodeString(22, '\u201f', 7).intern();
                decodeString(40, '\u88d9', 385).intern();
                break;
            case PackageInstalled:
            case PackageRemoved:
            case PackageUpdated:
            case AllPackageEvents:
                packageReceiver.unregisterCallback(event, eventId);
                break;
            default:
                break;
        }
    }

    // Decodes a string of the given length from the encoded table, starting at offset.
    private static String decodeString(int length, char mask, int offset) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // The key term i * stringKey is a long cut to its low 16 bits by the char cast; at i =
            // 0 it is zero, so the first char is just encodedChars[offset] ^ mask. Reads entries
            // offset through offset + length - 1.
            chars[i] = (char) (int) (encodedChars[offset + i] ^ i * stringKey ^ mask);
        }
        return new String(chars);
    }

    static void initStringTable() {
        stringKey = -5346010557273020615L;
        encodedChars = new char[]{};
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked, so a checked throwable passes the compiler; the
        // RuntimeException return type lets callers write throw sneakyThrow(tr), so flow analysis
        // sees the branch end.
        throw (T) thrown;
    }
}
