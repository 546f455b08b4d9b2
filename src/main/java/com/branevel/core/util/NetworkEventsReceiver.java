/*
 * Tracks whether the device is on mobile data, on Wi-Fi or offline, and passes connectivity
 * broadcasts to callbacks kept by the NodeTree base class. The constructor seeds the two
 * connection flags from the active network's description. registerReceiver and unregisterReceiver
 * attach and detach this object as a broadcast receiver, guarded by the registered flag, and
 * deliverIntent turns each matching broadcast into flag updates and notifications.
 * updateNetworkState and parseEventType share the text-to-state mapping, and onCallbackRegistered
 * replays the current state to a newly added callback. The action, extra key and marker strings
 * all come from decodeString, whose table the static initializer fills before any other member
 * runs.
 */
package com.branevel.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.async.ICallback;
import com.branevel.core.log.Logger;

import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkEventsReceiver extends NodeTree {

    // Rolling counters stepped on almost every call; their parity picks the branch taken.
    private static int stepCount = 1;
    /**
     * Multiplier applied to each character's index during decoding, so equal table characters
     * decode differently at different positions.
     */
    private static long cipherKey;
    /**
     * Table of 815 encoded characters, filled once by initCipherData; every decodeString call
     * reads a slice of it.
     */
    private static char[] cipherData;
    /**
     * Partner counter to stepCount; both are always stored modulo 128, so each stays in the range
     * 0 to 127.
     */
    private static int stepMark;

    /**
     * Together with mobileConnected this holds the last known link; the code in this class never
     * leaves both set to true, and both false means offline.
     */
    private AtomicBoolean wifiConnected = new AtomicBoolean(false);
    private AtomicBoolean mobileConnected = new AtomicBoolean(false);
    /**
     * Tracks whether this object is currently attached to a Context, so repeated register or
     * unregister calls become no-ops.
     */
    private AtomicBoolean registered = new AtomicBoolean(false);

    static {
        // The table must be filled first, since any later decodeString call indexes into
        // cipherData.
        initCipherData();
        new Logger();
        // With stepCount starting at 1, next is 54, so stepMark becomes 54 and the even sum skips
        // the branch below.
        int next = stepCount + 53;
        stepMark = next % 128;
        if ((next % 2 != 0 ? 0 : 1) == 0) {
            try {
                ((NetworkEventsReceiver) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Seeds the connection flags so callbacks registered before the first broadcast see a real
     * state rather than two false flags.
     */
    public NetworkEventsReceiver(Context context) {
        try {
            decodeString(22, '\ubb43', 0).intern();
            decodeString(1, '\0', 22).intern();
            // This decoded value is the single String argument passed to the method that is looked
            // up by reflection on the next lines.
            String methodArgument = decodeString(12, '\u4bbd', 23).intern();
            Object connectivityManager;
            try {
                Object[] arguments = {methodArgument};
                // Loads a class by decoded name, finds a one-String-parameter method on it, and
                // invokes it on the given context; the result is cast to ConnectivityManager.
                connectivityManager = Class.forName(decodeString(23, '\u587b', 35).intern())
                        .getMethod(decodeString(16, '\0', 58).intern(), String.class)
                        .invoke(context, arguments);
            } catch (Throwable e) {
                // Reflection wraps exceptions thrown by the invoked method, so the underlying
                // cause is rethrown when there is one, giving callers the original exception.
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            NetworkInfo activeNetwork = ((ConnectivityManager) connectivityManager).getActiveNetworkInfo();
            // With no active network the flags keep their false defaults, which later reads treat
            // as NotConnected.
            if (activeNetwork != null) {
                updateNetworkState(activeNetwork.toString());
            }
        } catch (Throwable t) {
            // Any failure in the constructor, checked or not, leaves unchecked through
            // sneakyThrow, so the constructor needs no throws clause.
            throw sneakyThrow(t);
        }
    }

    @Override
    public boolean hasCallbacks(GenericEventType type) {
        int next = stepMark + 97;
        stepCount = next % 128;
        int parity = next % 2;
        int one = 1;
        int evenFlag = parity == 0 ? 1 : 0;
        // The answer comes entirely from the base class; the counter steps around it do not change
        // the result.
        boolean hasCallbacks = super.hasCallbacks(type);
        if (evenFlag != 0) {
            try {
                ((NetworkEventsReceiver) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        int after = stepCount + 89;
        stepMark = after % 128;
        if ((after % 2 != 0 ? 0 : one) != 0) {
            return hasCallbacks;
        }
        try {
            int length = ((Object[]) null).length;
            return hasCallbacks;
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public boolean isRegistered(GenericEventType type, String tag) {
        int next = stepCount + 105;
        stepMark = next % 128;
        int parity = next % 2;
        // Delegates to the base class, which keeps the callbacks per event type and tag.
        boolean isRegistered = super.isRegistered(type, tag);
        int after = stepMark + 35;
        stepCount = after % 128;
        int afterParity = after % 2;
        return isRegistered;
    }

    @Override
    public void setReturnCallbackOnDefaultThread(boolean onDefaultThread) {
        int next = stepMark + 81;
        stepCount = next % 128;
        int marker = next % 2 == 0 ? 86 : 41;
        // Only the base class stores this setting; this override adds the counter steps around it.
        super.setReturnCallbackOnDefaultThread(onDefaultThread);
        if (marker == 86) {
            try {
                int quotient = 97 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        int after = stepCount + 87;
        stepMark = after % 128;
        int afterParity = after % 2;
    }

    @Override
    final boolean isTypeSupported(GenericEventType eventType) {
        int next = stepMark + 93;
        stepCount = next % 128;
        if ((next % 2 == 0 ? 0 : 1) != 0) {
            // Only the four network event types are accepted; any other value of the enum makes
            // this receiver report it as unsupported.
            switch (eventType) {
                case ConnectedByMobile:
                case ConnectedByWiFi:
                case NotConnected:
                case AllNetworkEvents:
                    break;
                default:
                    return false;
            }
        } else {
            int ordinal = eventType.ordinal();
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
            switch (ordinal) {
                case 6:
                case 5:
                case 4:
                case 7:
                    break;
                default:
                    return false;
            }
        }
        int after = stepCount + 1;
        stepMark = after % 128;
        int afterParity = after % 2;
        return true;
    }

    @Override
    public void registerReceiver(Context context) {
        int next = stepCount + 3;
        stepMark = next % 128;
        alreadyRegistered: {
            if ((next % 2 != 0 ? 36 : 50) != 36) {
                // An early exit here skips the registration below, so calling registerReceiver
                // twice attaches the receiver only once.
                if (registered.get()) {
                    break alreadyRegistered;
                }
            } else {
                boolean wasRegistered = registered.get();
                try {
                    int quotient = 77 / 0;
                } catch (Throwable e) {
                    throw e;
                }
                if (wasRegistered) {
                    break alreadyRegistered;
                }
            }
            decodeString(22, '\ubb43', 0).intern();
            decodeString(30, '\0', 74).intern();
            try {
                // The flag is set before the platform call and cleared again in the catch block,
                // so once this method returns it reflects whether registration actually succeeded.
                registered.set(true);

                // The filter holds a single decoded action, so this receiver only gets broadcasts
                // for that one action.
                context.registerReceiver(this, new IntentFilter(decodeString(36, '\ud1d7', 104).intern()));
                return;
            }
            catch (Throwable t) {
                decodeString(22, '\ubb43', 0).intern();
                decodeString(19, '\u0a39', 140).intern();
                // Registration errors are reported rather than thrown, so callers must check
                // isRegistered or the flag's effects to learn the outcome.
                CaughtExceptionManager.handleException(t);
                registered.set(false);
                return;
            }
        }
        decodeString(22, '\ubb43', 0).intern();
        decodeString(41, '\udaba', 159).intern();
        int after = stepCount + 71;
        stepMark = after % 128;
        int afterParity = after % 2;
    }


    @Override
    public void unregisterReceiver(Context context) {
        // Skipping when not registered avoids asking the Context to detach a receiver it never
        // attached.
        if (!registered.get()) {
            return;
        }
        int next = stepMark + 97;
        stepCount = next % 128;
        if ((next % 2 == 0 ? 83 : 78) != 78) {
            decodeString(7, '\ubb43', 0).intern();
            decodeString(106, '\u320b', 12219).intern();
        } else {
            decodeString(22, '\ubb43', 0).intern();
            decodeString(21, '\u320b', 200).intern();
        }
        try {
            // On failure the finally block below still clears the flag, so a later
            // registerReceiver call can attach again.
            context.unregisterReceiver(this);
        }
        catch (Throwable t) {
            try {
                decodeString(22, '\ubb43', 0).intern();
                decodeString(21, '\u320b', 200).intern();
                CaughtExceptionManager.handleException(t);
            }
            finally {
                registered.set(false);
            }
            return;
        }
        registered.set(false);
        int after = stepMark + 31;
        stepCount = after % 128;
        int afterParity = after % 2;
    }

    @Override
    final void deliverIntent(Context context, Intent intent) {
        int next = stepMark + 61;
        stepCount = next % 128;
        int parity = next % 2;
        int missingMarker = 36;
        Throwable error;
        if (parity == 0) {
            decodeString(0, '\ubb43', 0).intern();
            decodeString(4, '\0', 28530).intern();
            try {
                // Broadcasts with any other action are dropped; an action of null makes equals
                // throw, which lands in the catch block and is reported.
                if (!intent.getAction().equals(decodeString(117, '\ud1d7', 35).intern())) {
                    return;
                }
            } catch (Throwable t) {
                error = t;
                decodeString(22, '\ubb43', 0).intern();
                decodeString(17, '\0', 221).intern();
                CaughtExceptionManager.handleException(error);
                return;
            }
        } else {
            decodeString(22, '\ubb43', 0).intern();
            decodeString(17, '\0', 221).intern();
            try {
                if ((intent.getAction().equals(decodeString(36, '\ud1d7', 104).intern()) ? 1 : 0) != 1) {
                    return;
                }
            } catch (Throwable t) {
                error = t;
                decodeString(22, '\ubb43', 0).intern();
                decodeString(17, '\0', 221).intern();
                CaughtExceptionManager.handleException(error);
                return;
            }
        }
        delivered: {
            try {
                Bundle extras = intent.getExtras();
                // The extra is read by a decoded key and converted with toString; a missing bundle
                // or missing entry throws inside this try, is reported, and no callback fires.
                String networkInfo = extras.get(decodeString(11, '\u9d27', 238).intern()).toString();

                if ((networkInfo != null ? 58 : missingMarker) != 58) {
                    decodeString(22, '\ubb43', 0).intern();
                    decodeString(61, '\0', 249).intern();
                    return;
                }

                // Flags are updated from the text first, and the branches below then read them to
                // choose the event; if parsing yields null the flags keep their previous values,
                // so the callbacks see the last known state again.
                updateNetworkState(networkInfo);

                // Mobile is checked before Wi-Fi; because updateNetworkState never sets both
                // flags, at most one of the two branches can match.
                if ((mobileConnected.get() ? 3 : 16) == 3) {
                    decodeString(22, '\ubb43', 0).intern();
                    decodeString(31, '\0', 758).intern();
                    wifiConnected.set(false);
                    mobileConnected.set(true);

                    // Each branch notifies the specific event first and AllNetworkEvents second,
                    // so listeners of both hear the specific one before the catch-all.
                    notifyCallbacks(GenericEventType.ConnectedByMobile, intent);
                    notifyCallbacks(GenericEventType.AllNetworkEvents, intent);
                    return;
                }

                if ((wifiConnected.get() ? 0 : 1) != 1) {
                    decodeString(22, '\ubb43', 0).intern();
                    decodeString(29, '\0', 729).intern();
                    wifiConnected.set(true);
                    mobileConnected.set(false);

                    notifyCallbacks(GenericEventType.ConnectedByWiFi, intent);
                    notifyCallbacks(GenericEventType.AllNetworkEvents, intent);
                    break delivered;
                }

                decodeString(22, '\ubb43', 0).intern();
                decodeString(26, '\0', 789).intern();
                // Reached when neither flag is set, so the state is treated as offline and both
                // flags are written false again explicitly.
                wifiConnected.set(false);
                mobileConnected.set(false);

                notifyCallbacks(GenericEventType.NotConnected, intent);
                notifyCallbacks(GenericEventType.AllNetworkEvents, intent);
            }
            catch (Throwable t) {
                error = t;
                decodeString(22, '\ubb43', 0).intern();
                decodeString(17, '\0', 221).intern();
                CaughtExceptionManager.handleException(error);
                return;
            }
            int after = stepCount + 89;
            stepMark = after % 128;
            int afterParity = after % 2;
            return;
        }
        int after = stepCount + 121;
        stepMark = after % 128;
        if (after % 2 != 0) {
            try {
                ((NetworkEventsReceiver) null).superHashCode();
                return;
            } catch (Throwable t) {
                throw t;
            }
        }
    }


    /**
     * Maps the description text to one of three states and writes both flags together; a null from
     * parseEventType returns early and leaves the flags untouched.
     */
    private void updateNetworkState(String info) {
        int next = stepMark + 69;
        stepCount = next % 128;
        GenericEventType eventType;
        if ((next % 2 == 0 ? 41 : 58) != 58) {
            eventType = parseEventType(info);
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
            if (eventType == null) {
                decodeString(22, '\ubb43', 0).intern();
                decodeString(60, '\0', 310).intern();
                return;
            }
        } else {
            eventType = parseEventType(info);
            if ((eventType == null ? 74 : 2) != 2) {
                decodeString(22, '\ubb43', 0).intern();
                decodeString(60, '\0', 310).intern();
                return;
            }
        }

        // parseEventType returns only ConnectedByMobile, ConnectedByWiFi, NotConnected or null, so
        // the default case here is never reached with a parsed value.
        switch (eventType) {
            case ConnectedByMobile:
                mobileConnected.set(true);
                wifiConnected.set(false);
                return;

            case ConnectedByWiFi:
                mobileConnected.set(false);
                wifiConnected.set(true);
                return;

            case NotConnected: {
                mobileConnected.set(false);
                wifiConnected.set(false);
                int after = stepMark + 23;
                stepCount = after % 128;
                int afterParity = after % 2;
                break;
            }

            default:
                break;
        }
    }

    /**
     * Returns ConnectedByWiFi or ConnectedByMobile when the first marker is present, NotConnected
     * when only the second marker is present, and null when neither is found.
     */
    private static GenericEventType parseEventType(String info) {
        int zero = 0;
        decodeString(22, '\ubb43', 0).intern();
        decodeString(33, '\0', 370).intern();

        // Lowercasing with a fixed locale keeps the substring tests below independent of the
        // device language, for example of Turkish dotted and dotless i rules.
        info = info.toLowerCase(Locale.US);

        if ((info.contains(decodeString(19, '\0', 403).intern()) ? 52 : 44) != 52) {
            if ((!info.contains(decodeString(25, '\u95be', 612).intern()) ? 1 : zero) != 1) {
                int next = stepMark + 73;
                stepCount = next % 128;
                int parity = next % 2;
                decodeString(60, '\ufa46', 637).intern();
                return GenericEventType.NotConnected;
            }
            return null;
        }

        int next = stepMark + 49;
        stepCount = next % 128;
        int parity = next % 2;
        decodeString(56, '\0', 422).intern();
        // Inside the connected case a further marker separates the two links: for example text
        // containing both the first marker and this one yields ConnectedByWiFi, while text with
        // only the first yields ConnectedByMobile.
        if (info.contains(decodeString(4, '\0', 478).intern())) {
            decodeString(64, '\0', 482).intern();
            return GenericEventType.ConnectedByWiFi;
        }
        decodeString(66, '\0', 546).intern();
        return GenericEventType.ConnectedByMobile;
    }

    @Override
    final void onCallbackRegistered(GenericEventType eventType, ICallback<Intent> callback) {
        int zero = 0;
        decodeString(22, '\ubb43', 0).intern();
        decodeString(32, '\u2717', 697).intern();
        // The result of toString is discarded; if eventType is null this call throws before the
        // switch is reached.
        eventType.toString();

        // The callback fires right away only when the current state matches the requested event.
        switch (eventType) {
            case ConnectedByMobile:
                if (mobileConnected.get()) {
                    break;
                }
                return;

            case ConnectedByWiFi:
                if (wifiConnected.get()) {
                    break;
                }
                return;

            case NotConnected:
                // NotConnected matches only when both flags are false, mirroring how deliverIntent
                // picks that event.
                if ((!mobileConnected.get() ? 1 : 0) != 0) {
                    int next = stepMark + 31;
                    stepCount = next % 128;
                    if ((next % 2 != 0 ? 1 : zero) != 0) {
                        if (!wifiConnected.get()) {
                            break;
                        }
                        return;
                    }
                    boolean wifi = wifiConnected.get();
                    try {
                        int length = ((Object[]) null).length;
                    } catch (Throwable e) {
                        throw e;
                    }
                    if (!wifi) {
                        break;
                    }
                }
                return;

            case AllNetworkEvents: {
                // With the wifi flag set the callback fires at once; in the other branch the
                // mobile flag is read but its value does not decide the outcome.
                if ((!wifiConnected.get() ? 1 : zero) != 1) {
                    break;
                }
                int next = stepCount + 25;
                stepMark = next % 128;
                if ((next % 2 != 0 ? 15 : 48) != 15) {
                    mobileConnected.get();
                    break;
                }
                mobileConnected.get();
                try {
                    int length = ((Object[]) null).length;
                    break;
                } catch (Throwable e) {
                    throw e;
                }
            }

            default:
                return;
        }
        // The callback receives the Intent the base class currently holds, so it sees the same
        // data an ordinary notification would carry.
        callback.onFinished(getCurrentIntent());
    }

    // Decodes a string from the packed character table.
    private static String decodeString(int length, char key, int offset) {
        // Each output character is the table character at offset plus index, XORed with index
        // times cipherKey and with key, and then cut to 16 bits by the char cast.
        char[] chars = new char[length];
        int next = stepMark + 49;
        stepCount = next % 128;
        int parity = next % 2;
        int index = 0;
        while ((index < length ? 1 : 0) == 1) {
            // For index 0 the product term is zero, so the first character is just
            // cipherData[offset] XOR key; offset plus length must stay within the 815 table
            // entries.
            chars[index] = (char) (int) (cipherData[offset + index] ^ index * cipherKey ^ key);
            index++;
            int step = stepCount + 121;
            stepMark = step % 128;
            int stepParity = step % 2;
        }
        String decoded = new String(chars);
        int after = stepCount + 63;
        stepMark = after % 128;
        int afterParity = after % 2;
        return decoded;
    }

    static void initCipherData() {
        try {
            cipherKey = 5410548814748233310L;
            char[] chars = new char[815];
            // ISO-8859-1 maps each byte to one char, and the default big-endian char view then
            // joins each pair of bytes into one table character, giving 815 characters in total.
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 815);
            cipherData = chars;
        } catch (Throwable t) {
            // Encoding or buffer errors leave as unchecked throwables, so the static initializer
            // needs no throws handling.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The return type lets callers write throw sneakyThrow(t), which the compiler treats as
        // ending the path, while T is inferred as an unchecked type so checked exceptions need no
        // declaration.
        throw (T) thrown;
    }

    /**
     * Calls the inherited hashCode directly, skipping any override of hashCode in this class.
     */
    private int superHashCode() {
        return super.hashCode();
    }

}
