/*
 * Turns screen broadcasts into typed events for callbacks held by the NodeTree base.
 * registerReceiver builds an IntentFilter with three actions, registers this object with the
 * context and seeds screenOn from the current display state. deliverIntent matches the incoming
 * action against strings rebuilt by charsFromTable, updates screenOn and userPresent, then
 * notifies the specific event type followed by AllScreenEvents. onCallbackRegistered uses the two
 * flags to hand the current intent straight to a new callback when the state it asks for already
 * holds. The static counters stateA and stateB are shared by every method and advanced on each
 * call.
 */
package com.branevel.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.branevel.core.async.ICallback;
import com.branevel.core.log.Logger;

public class ScreenEventsReceiver extends NodeTree {

    /**
     * Source characters for charsFromTable; filled by initStaticData, so it must run before any
     * string is built.
     */
    private static char[] charTable;
    // Call counters; on some parities a call deliberately fails at runtime.
    private static int stateA = 1;
    private static int stateB = 0;
    /**
     * Mixed into every character charsFromTable produces, multiplied by the character's position.
     */
    private static long xorKey;
    /**
     * Seeded by registerReceiver, then kept current by deliverIntent; read by onCallbackRegistered
     * to replay ScreenOn or ScreenOff.
     */
    private boolean screenOn = false;
    /**
     * Becomes true only on the third filter action; both the screen-off and the screen-on action
     * reset it to false.
     */
    private boolean userPresent = false;

    static {
        stateA = 1;
        // Must come before anything that calls charsFromTable, since that method reads charTable
        // and xorKey.
        initStaticData();
        new Logger();
        // stateB is still 0 here, so next is 71 and stateA becomes 71; 71 is odd, so the branch
        // below is skipped.
        int next = stateB + 71;
        stateA = next % 128;
        if (next % 2 == 0) {
            ((ScreenEventsReceiver) null).superHashCode();
        }
    }

    @Override
    public boolean hasCallbacks(GenericEventType type) {
        // Every counter step takes the sum modulo 128; counters start at 0 or 1 and only add
        // positive constants, so they stay within 0..127.
        int next = stateA + 25;
        stateB = next % 128;
        boolean fail = false;
        if (next % 2 != 0) {
            fail = true;
        }
        // The base result is computed before the parity flag is acted on, so the base lookup
        // always runs.
        boolean hasCallbacks = super.hasCallbacks(type);
        if (fail) {
            ((ScreenEventsReceiver) null).superHashCode();
        }
        next = stateB + 53;
        stateA = next % 128;
        return hasCallbacks;
    }

    @Override
    public boolean isRegistered(GenericEventType type, String codeId) {
        int next = stateA + 91;
        stateB = next % 128;
        boolean fail = false;
        if (next % 2 != 0) {
            fail = true;
        }
        // Both type and codeId are forwarded unchanged to the base check.
        boolean registered = super.isRegistered(type, codeId);
        if (fail) {
            int length = ((Object[]) null).length;
        }
        next = stateB + 73;
        stateA = next % 128;
        return registered;
    }

    @Override
    public void setReturnCallbackOnDefaultThread(boolean returnCallbackOnDefaultThread) {
        int next = stateB + 119;
        stateA = next % 128;
        boolean fail = false;
        if (next % 2 == 0) {
            fail = true;
        }
        super.setReturnCallbackOnDefaultThread(returnCallbackOnDefaultThread);
        if (fail) {
            int quotient = 70 / 0;
        }
        next = stateB + 75;
        stateA = next % 128;
    }

    @Override
    public void registerReceiver(Context context) {
        // The three argument triples here, (31, 0, 0), (32, 0, 31) and (34, 5333, 63), are rebuilt
        // in deliverIntent to match actions, so they must change together.
        final IntentFilter filter = new IntentFilter(charsFromTable(31, (char) 0, 0).intern());
        filter.addAction(charsFromTable(32, (char) 0, 31).intern());
        filter.addAction(charsFromTable(34, (char) 5333, 63).intern());
        context.registerReceiver(this, filter);
        // Reading the state after registering lets onCallbackRegistered answer before the first
        // broadcast arrives; userPresent keeps its old value.
        screenOn = Utility.isScreenOn(context);
        int next = stateA + 53;
        stateB = next % 128;
        if (next % 2 != 0) {
            ((ScreenEventsReceiver) null).superHashCode();
        }
    }

    @Override
    public void unregisterReceiver(Context context) {
        int next = stateA + 67;
        stateB = next % 128;
        // Must receive a context this object was registered with; Android rejects unregistering a
        // receiver that is not registered.
        context.unregisterReceiver(this);
        next = stateA + 69;
        stateB = next % 128;
        if (next % 2 == 0) {
            return;
        }
        ((ScreenEventsReceiver) null).superHashCode();
    }

    @Override
    final void deliverIntent(Context context, Intent intent) {
        int next = stateB + 73;
        stateA = next % 128;
        String action;
        // The parity of the counter chooses which of two strings, (32, 0, 31) or (105, 0, 0), is
        // compared for the screen-off case.
        if (next % 2 != 0) {
            charsFromTable(16, (char) 30697, 97).intern();
            action = intent.getAction();
            if (action.equals(charsFromTable(32, (char) 0, 31).intern())) {
                charsFromTable(22, (char) 0, 151).intern();
                // Screen off clears both flags, so a later ScreenOnUser registration gets no
                // immediate replay.
                screenOn = false;
                userPresent = false;
                // The specific type is notified first, then AllScreenEvents with the same intent.
                notifyCallbacks(GenericEventType.ScreenOff, intent);
                charsFromTable(22, (char) 31606, 219).intern();
                notifyCallbacks(GenericEventType.AllScreenEvents, intent);
            }
        } else {
            charsFromTable(48, (char) 30697, 112).intern();
            action = intent.getAction();
            if (action.equals(charsFromTable(105, (char) 0, 0).intern())) {
                charsFromTable(22, (char) 0, 151).intern();
                screenOn = false;
                userPresent = false;
                notifyCallbacks(GenericEventType.ScreenOff, intent);
                charsFromTable(22, (char) 31606, 219).intern();
                notifyCallbacks(GenericEventType.AllScreenEvents, intent);
            }
        }
        // This action is the one passed to the IntentFilter constructor; it marks the screen on
        // without a present user.
        if (action.equals(charsFromTable(31, (char) 0, 0).intern())) {
            next = stateA + 59;
            stateB = next % 128;
            charsFromTable(21, (char) 40284, 173).intern();
            screenOn = true;
            userPresent = false;
            notifyCallbacks(GenericEventType.ScreenOn, intent);
            charsFromTable(22, (char) 31606, 219).intern();
            notifyCallbacks(GenericEventType.AllScreenEvents, intent);
        }
        // The third filter action sets both flags and raises ScreenOnUser.
        if (action.equals(charsFromTable(34, (char) 5333, 63).intern())) {
            charsFromTable(25, (char) 39946, 194).intern();
            screenOn = true;
            userPresent = true;
            notifyCallbacks(GenericEventType.ScreenOnUser, intent);
            charsFromTable(22, (char) 31606, 219).intern();
            notifyCallbacks(GenericEventType.AllScreenEvents, intent);
        }
        next = stateB + 71;
        stateA = next % 128;
        if (next % 2 == 0) {
            int quotient = 19 / 0;
        }
    }

    @Override
    final boolean isTypeSupported(GenericEventType type) {
        charsFromTable(18, (char) 16655, 113).intern();
        // Exactly these four types are accepted; any other type returns false.
        switch (type) {
            case ScreenOn:
            case ScreenOff:
            case AllScreenEvents:
            case ScreenOnUser: {
                int next = stateB + 35;
                stateA = next % 128;
                return true;
            }
            default: {
                int next = stateA + 117;
                stateB = next % 128;
                if (next % 2 != 0) {
                    ((ScreenEventsReceiver) null).superHashCode();
                }
                return false;
            }

        }
    }

    @Override
    final void onCallbackRegistered(GenericEventType type, ICallback<Intent> callback) {
        charsFromTable(20, (char) 58156, 131).intern();
        // Each case replays getCurrentIntent only when the stored flags already match the type
        // asked for, so a new callback need not wait for the next broadcast.
        switch (type) {
            case ScreenOn:
                if (screenOn) {
                    callback.onFinished(getCurrentIntent());
                    return;
                }
                break;
            case ScreenOff:
                if (!screenOn) {
                    int next = stateA + 17;
                    stateB = next % 128;
                    boolean fail = false;
                    if (next % 2 != 0) {
                        fail = true;
                    }
                    callback.onFinished(getCurrentIntent());
                    if (fail) {
                        ((ScreenEventsReceiver) null).superHashCode();
                    }
                    return;
                }
                break;
            case ScreenOnUser:
                if (userPresent) {
                    callback.onFinished(getCurrentIntent());
                    return;
                }
                break;
            // The two checks are complementary, so an AllScreenEvents callback is called exactly
            // once, then control falls into the default break.
            case AllScreenEvents:
                if (!userPresent) {
                    callback.onFinished(getCurrentIntent());
                }
                if (userPresent) {
                    callback.onFinished(getCurrentIntent());
                }
            default: {
                break;
            }
        }
        int next = stateB + 29;
        stateA = next % 128;
    }

    // Builds a string from a slice of the character table.
    private static String charsFromTable(final int length, final char seed, final int startIdx) {

        int next = stateA + 77;
        stateB = next % 128;
        final char[] chars;
        int i;
        // On odd parity the loop starts at 1, leaving chars[0] as the zero character.
        if (next % 2 != 0) {
            chars = new char[length];
            i = 1;
        } else {
            chars = new char[length];
            i = 0;
        }
        while (true) {
            if (i >= length) {
                break;
            }
            // stateB does not change inside the loop, so step and the chosen branch stay the same
            // for every iteration of one call.
            int step = stateB + 7;
            stateA = step % 128;
            if (step % 2 == 0) {
                // This branch reads charTable[startIdx << i] and jumps i by 114; with length 32 it
                // writes chars[0] only, then i is 114 and the loop ends.
                chars[i] = (char) (charTable[startIdx << i] ^ i % xorKey | seed);
                i += 114;
            } else {
                // This branch XORs the table character with xorKey * i and with seed; the cast to
                // char keeps the low 16 bits of the long result.
                chars[i] = (char) (charTable[startIdx + i] ^ xorKey *
                        i ^ seed);
                ++i;
            }
        }
        return new String(chars);
    }

    /**
     * Called once from the static initializer to set the key and the table before any decoding.
     */
    static void initStaticData() {
        ScreenEventsReceiver.xorKey = -1168467164194154727L;
        charTable = "".toCharArray();
    }

    // Target of the deliberate null-receiver calls above.
    private int superHashCode() {
        return super.hashCode();
    }
}
