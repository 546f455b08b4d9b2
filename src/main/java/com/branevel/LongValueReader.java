/*
 * Schedules exactly one job, whose value is a long read from the given config node under one key
 * and tagged with DeviceInfoFactory.typeTagHH. decodeText builds its string constants by slicing
 * tableChars. It then applies, in this order, an optional delta step, a rotation, a reversal and a
 * shift.
 */
package com.branevel;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/** {@link BaseJobScheduler} that schedules a single job from a {@code Long} value read out of the config node. */
final class LongValueReader extends BaseJobScheduler {
    LongValueReader(final Context context) {
        // The superclass receives a name string and the Android context.
        super(decodeText(new int[] {}, false, "").intern(), context);
    }

    @Override
    final List<ScheduledJob> findJobs(final ConfigNode node) {
        final long value = node.getLong(decodeText(new int[] {}, false, "").intern());
        // singletonList is immutable, so callers cannot add jobs to the returned list.
        return Collections.singletonList(new ScheduledJob(value, DeviceInfoFactory.typeTagHH));
    }

    private static char[] tableChars = {};

    /** Decodes an obfuscated string constant out of {@code tableChars}. */
    private static String decodeText(final int[] p, final boolean reverse, final String table) {
        try {
            final byte[] bytes = table != null ? table.getBytes("") : (byte[]) null;
            // p holds start, length, shift and rotation in that order, so it needs at least four
            // elements.
            final int start = p[0];
            final int len = p[1];
            final int shift = p[2];
            final int rot = p[3];
            final char[] raw = new char[len];
            // Throws if start + len runs past the end of tableChars.
            System.arraycopy(tableChars, start, raw, 0, len);
            final char[] processed;
            if (bytes != null) {
                processed = new char[len];
                char prev = 0;
                // Each char becomes twice its stored value, plus one where its flag byte is 1,
                // minus the previous result; for example, stored 5 with flag 1 after a previous 3
                // gives 10 + 1 - 3 = 8.
                for (int i = 0; i < len; i++) {
                    char orig;
                    if (bytes[i] == 1) {
                        orig = (char) ((raw[i] << 1) + 1 - prev);
                    } else {
                        orig = (char) ((raw[i] << 1) - prev);
                    }
                    processed[i] = orig;
                    prev = orig;
                }
            } else {
                processed = raw;
            }

            if (rot > 0) {
                final char[] copy = new char[len];
                System.arraycopy(processed, 0, copy, 0, len);
                // Rotates left by rot: with len 5 and rot 2, "abcde" becomes "cdeab".
                final int split = len - rot;
                System.arraycopy(copy, 0, processed, split, rot);
                System.arraycopy(copy, rot, processed, 0, split);
            }
            final char[] ordered;
            if (reverse) {
                ordered = new char[len];
                for (int i = 0; i < len; i++) {
                    ordered[i] = processed[len - i - 1];
                }
            } else {
                ordered = processed;
            }
            final char[] result;
            if (shift > 0) {
                result = ordered;
                for (int i = 0; i < len; i++) {
                    // Subtracts p[2], the same value as shift, from every char; ordered may be the
                    // same array as processed, so this can change it in place.
                    result[i] -= p[2];
                }
            } else {
                result = ordered;
            }
            return new String(result);
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked exceptions included.
            throw rethrowUnchecked(thrown);
        }
    }

    /** Rethrows any throwable, checked or not, without wrapping it. */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked exception passes through without being
        // declared.
        throw (T) thrown;
    }

}
