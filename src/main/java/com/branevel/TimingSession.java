/*
 * Tracks one timed session: a start and end time plus an ordered list of named spans held as
 * TimedRecord. addSpan opens spans, closing the last open one when a different name arrives;
 * setEndTime closes the session and passes its end time to the last span; asMap exports
 * everything, with the spans nested as their own maps. Default Java serialization carries the
 * three fields, and equals and hashCode cover the same three. The static initializer sets
 * decodeKey before any decode call reads it.
 */
package com.branevel;

import com.branevel.core.log.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TimingSession implements MapProvider<String, Object>, Serializable {
    private static long decodeKey;
    private static int cursorPrev = 0;
    private static int cursorNext = 1;
    long endTime;
    /**
     * Null until the first addSpan; lastSpanName then returns null and asMap omits the spans
     * entry.
     */
    private List<TimedRecord> spans;
    long startTime;

    static {
        // initKey runs first in this block because decode reads decodeKey.
        initKey();
        Logger logger = new Logger();
        int i = cursorPrev + 15;
        cursorNext = i % 128;
        if (i % 2 == 0) {
            Object[] objArr = null;
            try {
                int length = objArr.length;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    TimingSession(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Opens the first span at the session start, so the session and that span share startTime.
     */
    TimingSession(String name, long startTime) {
        this.startTime = startTime;
        addSpan(name, startTime);
    }

    /**
     * A span counts as finished only when both its start and end are nonzero, zero meaning unset.
     * Example: if the last span is an open "load", addSpan("render", 500) sets load's end to 500
     * and appends render starting at 500, while addSpan("load", 600) leaves the list unchanged.
     */
    final void addSpan(String name, long startTime) {
        if (this.spans == null) {
            this.spans = new ArrayList<>();
        }
        if (this.spans.size() > 0) {
            int i = cursorNext + 45;
            cursorPrev = i % 128;
            TimedRecord timedRecord;
            boolean finished;
            if (i % 2 != 0) {
                timedRecord = this.spans.get(this.spans.size() * 0);
                finished = timedRecord.startTime != 1L && timedRecord.endTime != 0L;
            } else {
                timedRecord = this.spans.get(this.spans.size() - 1);
                finished = timedRecord.startTime != 0L && timedRecord.endTime != 0L;
            }
            if (finished) {
                int i2 = cursorNext + 47;
                cursorPrev = i2 % 128;
            } else {
                int i2 = cursorNext + 11;
                cursorPrev = i2 % 128;
            }
            // An open span with the same name is continued instead of being closed
            if (!finished) {
                int i3 = cursorPrev + 59;
                cursorNext = i3 % 128;
                if (i3 % 2 == 0) {
                    boolean sameName = name.equals(timedRecord.name);
                    int trap = 31 / 0;
                    if (sameName) {
                        return;
                    }
                } else if (name.equals(timedRecord.name)) {
                    return;
                }
                timedRecord.setEndTime(startTime);
            }
        }
        this.spans.add(new TimedRecord(name, startTime));
    }

    /**
     * Only the first call sets endTime, and later calls leave it unchanged. The last span then
     * gets this.endTime, not the argument: after setEndTime(900) and setEndTime(1200), the session
     * end stays 900 and the last span's end is set to 900 both times.
     */
    final void setEndTime(long endTime) {
        int i = cursorNext + 37;
        cursorPrev = i % 128;
        if (i % 2 != 0) {
            ((TimingSession) null).superHashCode();
        }
        if (endTime < this.startTime) {
            decode("").intern();
            int i2 = cursorNext + 75;
            cursorPrev = i2 % 128;
        }
        if (this.endTime == 0) {
            int i5 = cursorPrev + 35;
            cursorNext = i5 % 128;
            if (i5 % 2 == 0) {
                this.endTime = endTime;
                ((TimingSession) null).superHashCode();
            } else {
                this.endTime = endTime;
            }
        } else {
            decode("").intern();
            Long.valueOf(this.endTime);
            int i4 = cursorPrev + 21;
            cursorNext = i4 % 128;
        }
        List<TimedRecord> list = this.spans;
        if (list != null && list.size() > 0) {
            int i6 = cursorNext + 13;
            cursorPrev = i6 % 128;
            TimedRecord timedRecord;
            if (i6 % 2 == 0) {
                timedRecord = list.get(list.size() - 1);
                timedRecord.setEndTime(this.endTime);
            } else {
                timedRecord = list.get(list.size() - 0);
                timedRecord.setEndTime(this.endTime);
            }
            if (this.endTime < this.startTime) {
                int i7 = cursorNext + 53;
                cursorPrev = i7 % 128;
                decode("").intern();
                String str = timedRecord.name;
            }
        }
        if (this.endTime < this.startTime) {
            decode("").intern();
        }
    }

    /**
     * Returns the newest span's name, or null when no span was ever added or the list is empty.
     */
    final String lastSpanName() {
        if (this.spans != null) {
            int i = cursorNext + 125;
            cursorPrev = i % 128;
            if (this.spans.size() != 0) {
                String str = this.spans.get(this.spans.size() - 1).name;
                int i2 = cursorNext + 93;
                cursorPrev = i2 % 128;
                return str;
            }
        }
        return null;
    }

    /**
     * Start and end go in as boxed Long values; spans become a list of their own maps in insertion
     * order, added only when the list exists.
     */
    @Override
    public final Map<String, Object> asMap() {
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put(decode("").intern(), this.startTime);
        hashMap.put(decode("").intern(), this.endTime);
        if (this.spans != null) {
            ArrayList<Object> arrayList = new ArrayList<>();
            for (TimedRecord record : this.spans) {
                int i = cursorNext + 23;
                cursorPrev = i % 128;
                arrayList.add(record.asMap());
                int i2 = cursorNext + 79;
                cursorPrev = i2 % 128;
            }
            hashMap.put(decode("").intern(), arrayList);
        }
        if (this.endTime < this.startTime) {
            decode("").intern();
        }
        return hashMap;
    }

    private void writeObject(ObjectOutputStream objectOutputStream) throws IOException {
        int i = cursorNext + 93;
        cursorPrev = i % 128;
        objectOutputStream.defaultWriteObject();
        int i2 = cursorNext + 125;
        cursorPrev = i2 % 128;
    }

    /**
     * Catching Throwable lets IOException and ClassNotFoundException from defaultReadObject escape
     * through sneakyThrow without a throws clause.
     */
    private void readObject(ObjectInputStream objectInputStream) {
        try {
            int i = cursorNext + 63;
            cursorPrev = i % 128;
            boolean z = i % 2 != 0;
            objectInputStream.defaultReadObject();
            if (z) {
                ((TimingSession) null).superHashCode();
            }
            int i3 = cursorNext + 79;
            cursorPrev = i3 % 128;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Equal only for the same runtime class with equal startTime, endTime and spans, compared
     * element by element through List.equals; a null spans list equals only another null one.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            int i = cursorNext + 19;
            cursorPrev = i % 128;
            return true;
        }
        if (obj != null) {
            int i2 = cursorNext + 37;
            cursorPrev = i2 % 128;
            if (i2 % 2 != 0) {
                Class<?> ownClass = getClass();
                Class<?> otherClass = obj.getClass();
                int trap = 22 / 0;
                if (ownClass != otherClass) {
                    return false;
                }
            } else if (getClass() != obj.getClass()) {
                return false;
            }
            TimingSession other = (TimingSession) obj;
            if (this.startTime != other.startTime) {
                int i3 = cursorPrev + 95;
                cursorNext = i3 % 128;
                int i4 = cursorPrev + 13;
                cursorNext = i4 % 128;
                if (i4 % 2 == 0) {
                    ((TimingSession) null).superHashCode();
                }
                return false;
            }
            if (this.endTime != other.endTime) {
                return false;
            }
            List<TimedRecord> spans = this.spans;
            List<TimedRecord> otherSpans = other.spans;
            if (spans != null) {
                return spans.equals(otherSpans);
            }
            return otherSpans == null;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        long start = this.startTime;
        long end = this.endTime;
        // Each long is folded to int as (v ^ v >>> 32), as Long.hashCode does, then combined with
        // 31: start 1, end 0 and no spans give (1 * 31 + 0) * 31 + 0 = 961. It uses the same
        // fields as equals, so equal sessions hash alike.
        int i = ((((int) ((start >>> 32) ^ start)) * 31) + ((int) ((end >>> 32) ^ end))) * 31;
        List<TimedRecord> list = this.spans;
        int hashCode;
        if (list != null) {
            hashCode = list.hashCode();
            int i4 = cursorPrev + 97;
            cursorNext = i4 % 128;
        } else {
            hashCode = 0;
            int i2 = cursorNext + 25;
            cursorPrev = i2 % 128;
        }
        return i + hashCode;
    }

    // Decodes an obfuscated literal: the first char is the per-string key
    private static String decode(String str) {
        char[] charArray = null;
        if (str != null) {
            int i = cursorPrev + 69;
            cursorNext = i % 128;
            charArray = str.toCharArray();
        }
        // A null str leaves charArray null, so reading the key throws NullPointerException.
        char key = charArray[0];
        char[] out = new char[charArray.length - 1];
        int i2 = 1;
        while (i2 < charArray.length) {
            // Position k is XORed with k times the key and with decodeKey; the char cast keeps
            // only the low 16 bits of that long.
            out[i2 - 1] = (char) ((charArray[i2] ^ (i2 * key)) ^ decodeKey);
            i2++;
            int i3 = cursorNext + 91;
            cursorPrev = i3 % 128;
        }
        return new String(out);
    }

    static void initKey() {
        decodeKey = -984092092431664557L;
    }

    /**
     * The erased cast lets any Throwable leave readObject unchecked.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns Object's identity hash, since this class overrides hashCode.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
