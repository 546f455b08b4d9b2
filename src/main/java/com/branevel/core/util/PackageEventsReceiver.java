/*
 * Listens for package broadcasts and passes them to callbacks held by the NodeTree base class.
 * registerReceiver registers this object for three actions and one data scheme. deliverIntent
 * sorts an intent by action into PackageInstalled, PackageRemoved or PackageUpdated, and each time
 * it notifies one of these it also notifies AllPackageEvents for the same intent. The callback
 * bookkeeping overrides defer to the superclass, and isTypeSupported limits the receiver to the
 * four package event types. Action names, the scheme and the extra key all come from decodeString,
 * and the static slot counters are shared by every method.
 */
package com.branevel.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.branevel.core.async.ICallback;
import com.branevel.core.log.Logger;

public class PackageEventsReceiver extends NodeTree
{
    /**
     * Mixed into each decoded character as i * keyLong, so each position in a string gets a
     * different mask.
     */
    private static long keyLong;
    /**
     * decodeString reads from this table at offset n2, so each call's n2 selects its own run of n
     * entries.
     */
    private static char[] keyChars;
    /**
     * Both counters are static, so their updates are shared by all instances of the class.
     */
    private static int lastSlot;
    private static int nextSlot;

    static {
        PackageEventsReceiver.nextSlot = 1;
        // The key fields must be set before any decodeString call, so they are filled while the
        // class loads.
        initStaticData();
        new Logger();
        final int n = PackageEventsReceiver.lastSlot + 111;
        PackageEventsReceiver.nextSlot = n % 128;
    }

    @Override
    public boolean hasCallbacks(final GenericEventType genericEventType) {
        final int n = PackageEventsReceiver.nextSlot + 1;
        PackageEventsReceiver.lastSlot = n % 128;
        // The result comes straight from the base class.
        final boolean hasCallbacks = super.hasCallbacks(genericEventType);
        if (n % 2 != 0) {
            // always throws a NullPointerException
            final int length = ((Object[]) null).length;
        }
        return hasCallbacks;
    }

    @Override
    public boolean isRegistered(final GenericEventType genericEventType, final String s) {
        final int n = PackageEventsReceiver.nextSlot + 25;
        PackageEventsReceiver.lastSlot = n % 128;
        // Registration state lives in the base class; this override only returns its answer.
        final boolean registered = super.isRegistered(genericEventType, s);
        final int n2 = PackageEventsReceiver.lastSlot + 61;
        PackageEventsReceiver.nextSlot = n2 % 128;
        if (n2 % 2 == 0) {
            // always throws an ArithmeticException
            final int trap = 48 / 0;
        }
        return registered;
    }

    @Override
    public void setReturnCallbackOnDefaultThread(final boolean b) {
        final int n = PackageEventsReceiver.lastSlot + 71;
        PackageEventsReceiver.nextSlot = n % 128;
        super.setReturnCallbackOnDefaultThread(b);
        if (n % 2 == 0) {
            ((PackageEventsReceiver) null).superHashCode();
        }
    }

    @Override
    public void registerReceiver(final Context context) {
        // The three action strings are decoded with the same arguments that deliverIntent compares
        // against, which keeps registration and dispatch in step; the single data scheme means
        // only intents whose URI carries that scheme match.
        final IntentFilter intentFilter = new IntentFilter(decodeString(35, '\0', 0).intern());
        intentFilter.addAction(decodeString(37, '\ubd89', 35).intern());
        intentFilter.addAction(decodeString(38, '\0', 72).intern());
        intentFilter.addDataScheme(decodeString(7, '\0', 110).intern());
        context.registerReceiver(this, intentFilter);
        final int n = PackageEventsReceiver.lastSlot + 99;
        PackageEventsReceiver.nextSlot = n % 128;
    }

    @Override
    public void unregisterReceiver(final Context context) {
        final int n = PackageEventsReceiver.lastSlot + 77;
        PackageEventsReceiver.nextSlot = n % 128;
        // Android throws IllegalArgumentException if this receiver is not registered with the
        // given context, so this call must pair with registerReceiver on the same context.
        context.unregisterReceiver(this);
        if (n % 2 == 0) {
            final int length = ((Object[]) null).length;
        }
    }

    @Override
    final void deliverIntent(final Context context, final Intent intent) {
        // Every Throwable, checked or not, reaches the catch at the end and is rethrown unchanged
        // through sneakyThrow.
        try {
            decodeString(16, '\u2b9a', 117).intern();
            final String action = intent.getAction();
            final Uri data = intent.getData();
            // Intents without a data URI are dropped before any callback runs.
            if (data == null) {
                final int n = PackageEventsReceiver.lastSlot + 3;
                PackageEventsReceiver.nextSlot = n % 128;
                if (n % 2 == 0) {
                    decodeString(60, '\0', 27802).intern();
                    return;
                }
                decodeString(32, '\0', 133).intern();
                return;
            }
            // This is the URI text after the scheme and its colon; it is compared below with a
            // value read from the context.
            final String encodedSchemeSpecificPart = data.getEncodedSchemeSpecificPart();
            decodeString(22, '\0', 165).intern();
            decodeString(1, '\0', 187).intern();
            decodeString(25, '\0', 188).intern();
            final int n = PackageEventsReceiver.lastSlot + 77;
            PackageEventsReceiver.nextSlot = n % 128;
            try {
                // Calls a no-argument method, named by a decoded string, on the context by
                // reflection; the result is discarded here, so only its side effects or exceptions
                // matter.
                Class.forName(decodeString(23, '\u2ec1', 213).intern())
                        .getMethod(decodeString(14, '\ub1ea', 236).intern(), (Class<?>[]) null)
                        .invoke(context, (Object[]) null);
            }
            catch (Throwable t) {
                // Method.invoke wraps exceptions from the target in InvocationTargetException, so
                // unwrapping the cause lets the original exception reach the outer handler.
                final Throwable cause = t.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw t;
            }
            // The extra defaults to false when absent, so intents without it take the notifying
            // path for the install and remove actions.
            final boolean booleanExtra = intent.getBooleanExtra(decodeString(30, '\uf4aa', 250).intern(), false);
            // Matches the first action added to the filter; a null action throws
            // NullPointerException here, which the outer catch rethrows.
            if (action.equals(decodeString(35, '\0', 0).intern())) {
                final int n2 = PackageEventsReceiver.nextSlot + 37;
                PackageEventsReceiver.lastSlot = n2 % 128;
                // When the extra is true the intent is consumed without notifying anyone.
                if (booleanExtra) {
                    decodeString(29, '\0', 280).intern();
                    return;
                }
                this.notifyCallbacks(GenericEventType.PackageInstalled, intent);
                this.notifyCallbacks(GenericEventType.AllPackageEvents, intent);
                return;
            }
            // Second filter action: callbacks run only when the extra is false; otherwise the
            // method returns after decoding a string.
            if (action.equals(decodeString(37, '\ubd89', 35).intern())) {
                final int n2 = PackageEventsReceiver.lastSlot + 29;
                PackageEventsReceiver.nextSlot = n2 % 128;
                if (n2 % 2 == 0) {
                    final int trap = 22 / 0;
                    if (!booleanExtra) {
                        this.notifyCallbacks(GenericEventType.PackageRemoved, intent);
                        this.notifyCallbacks(GenericEventType.AllPackageEvents, intent);
                        return;
                    }
                }
                else if (!booleanExtra) {
                    this.notifyCallbacks(GenericEventType.PackageRemoved, intent);
                    this.notifyCallbacks(GenericEventType.AllPackageEvents, intent);
                    return;
                }
                final int n3 = PackageEventsReceiver.lastSlot + 37;
                PackageEventsReceiver.nextSlot = n3 % 128;
                decodeString(31, '\0', 309).intern();
                return;
            }
            // Third filter action; unlike the others it never consults the boolean extra. An
            // action matching none of the three falls through and notifies no one.
            if (action.equals(decodeString(38, '\0', 72).intern())) {
                final int n2 = PackageEventsReceiver.lastSlot + 115;
                PackageEventsReceiver.nextSlot = n2 % 128;
                final int n3 = PackageEventsReceiver.lastSlot + 33;
                PackageEventsReceiver.nextSlot = n3 % 128;
                final Object invoke;
                try {
                    // Repeats the reflective call, this time keeping the result to compare with
                    // the URI's scheme-specific part.
                    invoke = Class.forName(decodeString(23, '\u2ec1', 213).intern())
                            .getMethod(decodeString(14, '\ub1ea', 236).intern(), (Class<?>[]) null)
                            .invoke(context, (Object[]) null);
                }
                catch (Throwable t) {
                    final Throwable cause = t.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw t;
                }
                // equals is called on the URI text, so a null reflective result just compares
                // unequal; a match only decodes a string and does not stop the notifications
                // below.
                if (encodedSchemeSpecificPart.equals(invoke)) {
                    final int n4 = PackageEventsReceiver.nextSlot + 13;
                    PackageEventsReceiver.lastSlot = n4 % 128;
                    decodeString(11, '\0', 340).intern();
                }
                // As in the other branches, the specific event type is notified before
                // AllPackageEvents.
                this.notifyCallbacks(GenericEventType.PackageUpdated, intent);
                this.notifyCallbacks(GenericEventType.AllPackageEvents, intent);
            }
        }
        catch (Throwable t) {
            // sneakyThrow never returns; the throw keyword only satisfies the compiler's check
            // that the method ends.
            throw sneakyThrow(t);
        }
    }

    @Override
    final boolean isTypeSupported(final GenericEventType genericEventType) {
        // Accepts exactly the four types that deliverIntent can notify; any other type returns
        // false.
        final int n = PackageEventsReceiver.lastSlot + 73;
        PackageEventsReceiver.nextSlot = n % 128;
        if (n % 2 != 0) {
            decodeString(18, '\0', 351).intern();
        }
        else {
            decodeString(74, '\0', 30764).intern();
        }
        switch (genericEventType) {
            case PackageInstalled:
            case PackageUpdated:
            case PackageRemoved:
            case AllPackageEvents:
                break;
            default:
                return false;
        }
        final int n2 = PackageEventsReceiver.nextSlot + 23;
        PackageEventsReceiver.lastSlot = n2 % 128;
        if (n2 % 2 != 0) {
            final int length = ((Object[]) null).length;
        }
        return true;
    }

    // Decodes an obfuscated string from the key table.
    private static String decodeString(final int n, final char c, final int n2) {
        // Each character is keyChars[n2 + i] XORed with i * keyLong and with c, keeping the low 16
        // bits; callers must keep n2 + n within the table.
        final int first = PackageEventsReceiver.nextSlot + 43;
        PackageEventsReceiver.lastSlot = first % 128;
        final char[] array = new char[n];
        int i = (first % 2 != 0) ? 1 : 0;
        final int second = PackageEventsReceiver.nextSlot + 21;
        PackageEventsReceiver.lastSlot = second % 128;
        for (; i < n; i++) {
            array[i] = (char) (int) (PackageEventsReceiver.keyChars[n2 + i] ^ i * PackageEventsReceiver.keyLong ^ c);
        }
        return new String(array);
    }

    static void initStaticData() {
        // Assigns fixed values, so a repeated call resets both fields to the same state.
        PackageEventsReceiver.keyLong = 6153748451623933124L;
        PackageEventsReceiver.keyChars = new char[] {
        };
    }

    @Override
    final void onCallbackRegistered(final GenericEventType genericEventType, final ICallback<Intent> callback) {
        // Registering a callback needs no setup here; only the counter moves.
        final int n = PackageEventsReceiver.lastSlot + 83;
        PackageEventsReceiver.nextSlot = n % 128;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so no ClassCastException occurs and
        // any Throwable propagates as-is; the RuntimeException return type is never produced.
        throw (T) thrown;
    }

    private int superHashCode() {
        // Returns the superclass hashCode.
        return super.hashCode();
    }
}
