/*
 * Keeps PackageEvent items in a private ArrayList and forwards each List call to it; the insert
 * and set methods cast their Object argument to PackageEvent first. asMap gathers each event's own
 * map into one list stored under a single key from decryptString, which XORs cipher chars with a
 * key array that KeyStream advances per index. Custom writeObject and readObject serialize only
 * the backing list and route checked exceptions through sneakyThrow. Members also step the static
 * seedCounter and stateCounter shared by all instances.
 */
package com.branevel;

import com.crypto.stream.KeyStream;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

// The counter updates and the division / null-receiver traps in each member are control-flow padding.
final class RecordList implements SerializableList, Serializable {

    /**
     * Backing store for all elements; the instance initializer sets it for new objects and
     * readObject replaces it on deserialization.
     */
    private ArrayList<PackageEvent> records;

    /**
     * Mixed into every decoded char in decryptString; of these three, only xorKeyLong is assigned
     * in this class, in the static initializer.
     */
    private static char xorKeyChar;
    private static long xorKeyLong;
    private static int xorKeyA;

    /**
     * Both counters start at 1 and 0 and change only as a non-negative sum modulo 128, so they
     * stay in 0 to 127; being static, all instances and threads step the same pair.
     */
    private static int seedCounter = 1;
    private static int stateCounter;

    static {
        xorKeyLong = 2658914364194240868L;
    }

    {
        // Runs for each constructed instance, but Java deserialization skips instance initializers
        // of a Serializable class, so readObject must assign records itself.
        records = new ArrayList<PackageEvent>();
    }

    /**
     * The cast happens before insertion, so a non-PackageEvent argument throws ClassCastException
     * and leaves the list unchanged; an n outside 0 to size throws IndexOutOfBoundsException from
     * ArrayList.
     */
    @Override
    public final void add(int n, Object obj) {
        int step = seedCounter + 17;
        stateCounter = step % 128;
        if (step % 2 != 0) {
            records.add(n, (PackageEvent) obj);
            int trap = 32 / 0;
        }
        else {
            records.add(n, (PackageEvent) obj);
        }
        int after = stateCounter + 107;
        seedCounter = after % 128;
        int parity = after % 2;
    }

    /**
     * Appends at the end and returns the ArrayList result, which is true for a successful append.
     */
    @Override
    public final boolean add(Object event) {
        int step = seedCounter + 25;
        stateCounter = step % 128;
        boolean b;
        if (step % 2 != 0) {
            b = records.add((PackageEvent) event);
            ((RecordList) null).superHashCode();
        }
        else {
            b = records.add((PackageEvent) event);
        }
        return b;
    }

    /**
     * Replaces the element at n and returns the one it held; an index outside 0 to size-1 throws
     * IndexOutOfBoundsException.
     */
    @Override
    public final Object set(final int n, final Object event) {
        int step = seedCounter + 61;
        stateCounter = step % 128;
        Object o;
        if (step % 2 != 0) {
            o = records.set(n, (PackageEvent) event);
            ((RecordList) null).superHashCode();
        }
        else {
            o = records.set(n, (PackageEvent) event);
        }
        int after = stateCounter + 119;
        seedCounter = after % 128;
        int parity = after % 2;
        return o;
    }

    /**
     * Iterates through this.iterator() rather than records directly, so that method's counter
     * steps run too; each event adds its own map in list order, and the list goes under one
     * interned decoded key in a fresh HashMap.
     */
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public final Map<String, Map<String, Object>> asMap() {
        ArrayList eventMap = new ArrayList(size());
        Iterator<PackageEvent> iterator = iterator();
        int step = stateCounter + 39;
        seedCounter = step % 128;
        int parity = step % 2;
        while (iterator.hasNext()) {
            int next = stateCounter + 113;
            seedCounter = next % 128;
            int nextParity = next % 2;
            eventMap.add(iterator.next().asMap());
        }
        HashMap resultMap = new HashMap();
        // The char argument becomes the XOR mask applied to the first key char before decoding.
        resultMap.put(decryptString('\uc2e2', "", 0, "", "")
                .intern(), eventMap);
        return resultMap;
    }

    /**
     * Typed entry point for callers already holding a PackageEvent, so no cast is needed; it
     * appends like add(Object).
     */
    public final boolean addRecord(PackageEvent event) {
        int step = seedCounter + 37;
        stateCounter = step % 128;
        boolean b;
        if (step % 2 != 0) {
            b = records.add(event);
            int trap = ((Object[]) null).length;
        }
        else {
            b = records.add(event);
        }
        int after = stateCounter + 53;
        seedCounter = after % 128;
        int parity = after % 2;
        return b;
    }

    /**
     * Inserts the collection's elements starting at n and shifts later ones right; returns false
     * when the collection is empty.
     */
    @Override
    public final boolean addAll(int n, Collection collection) {
        int step = stateCounter + 11;
        seedCounter = step % 128;
        boolean odd = step % 2 != 0;
        boolean b = records.addAll(n, collection);
        if (!odd) {
            int trap = ((Object[]) null).length;
        }
        int after = seedCounter + 29;
        stateCounter = after % 128;
        int parity = after % 2;
        return b;
    }

    /**
     * Appends the elements in the collection's iteration order and returns true if any were added.
     */
    @Override
    public final boolean addAll(final Collection collection) {
        int step = stateCounter + 3;
        seedCounter = step % 128;
        int parity = step % 2;
        boolean b = records.addAll(collection);
        int after = seedCounter + 89;
        stateCounter = after % 128;
        if (after % 2 != 0) {
            ((RecordList) null).superHashCode();
        }
        return b;
    }

    /**
     * Empties the backing list; the size becomes 0 while the ArrayList keeps its capacity.
     */
    @Override
    public final void clear() {
        int step = stateCounter + 113;
        seedCounter = step % 128;
        if (step % 2 != 0) {
            records.clear();
        }
        else {
            records.clear();
            ((RecordList) null).superHashCode();
        }
    }

    /**
     * Membership and lookups compare with the elements' equals, as ArrayList does, so a null
     * argument matches a null element.
     */
    @Override
    public final boolean contains(Object event) {
        int step = seedCounter + 125;
        stateCounter = step % 128;
        int parity = step % 2;
        boolean predicate = records.contains(event);
        int after = stateCounter + 121;
        seedCounter = after % 128;
        int afterParity = after % 2;
        return predicate;
    }

    /**
     * True when every element of c is in records, so an empty c gives true.
     */
    @Override
    public final boolean containsAll(final Collection c) {
        int step = seedCounter + 35;
        stateCounter = step % 128;
        boolean b;
        if (step % 2 != 0) {
            b = records.containsAll(c);
            ((RecordList) null).superHashCode();
        }
        else {
            b = records.containsAll(c);
        }
        return b;
    }

    /**
     * Both branches compare the backing list with obj, so the result follows ArrayList.equals:
     * true only when obj is a List holding equal elements in the same order.
     */
    @Override
    public final boolean equals(Object obj) {
        int step = seedCounter + 77;
        stateCounter = step % 128;
        int parity = step % 2;
        if (obj instanceof ArrayRecordList) {
            int after = stateCounter + 99;
            seedCounter = after % 128;
            boolean odd = after % 2 != 0;
            boolean bool = this.records.equals((ArrayRecordList) obj);
            if (odd) {
                return bool;
            }
            int trap = 61 / 0;
            return bool;
        }
        return records.equals(obj);
    }

    /**
     * Delegates to the backing list so the hash depends on contents, consistent with equals.
     */
    @Override
    public final int hashCode() {
        int step = stateCounter + 41;
        seedCounter = step % 128;
        int after = seedCounter + 61;
        stateCounter = after % 128;
        if (after % 2 != 0) {
            int trap = 19 / 0;
        }
        return records.hashCode();
    }

    /**
     * Returns the first matching index, or -1 when no element matches.
     */
    @Override
    public final int indexOf(Object event) {
        int step = seedCounter + 89;
        stateCounter = step % 128;
        int parity = step % 2;
        int i = records.indexOf(event);
        int after = stateCounter + 39;
        seedCounter = after % 128;
        if (after % 2 == 0) {
            int trap = 2 / 0;
        }
        return i;
    }

    @Override
    public final boolean isEmpty() {
        int step = seedCounter + 33;
        stateCounter = step % 128;
        boolean b;
        if (step % 2 != 0) {
            b = records.isEmpty();
            ((RecordList) null).superHashCode();
        }
        else {
            b = records.isEmpty();
        }
        int after = stateCounter + 79;
        seedCounter = after % 128;
        if (after % 2 == 0) {
            ((RecordList) null).superHashCode();
        }
        return b;
    }

    /**
     * Iterators and views come straight from the backing list, so changes made through them alter
     * this RecordList, and structural changes made elsewhere make them fail fast.
     */
    @Override
    public final Iterator<PackageEvent> iterator() {
        int step = seedCounter + 83;
        stateCounter = step % 128;
        Iterator<PackageEvent> iterator;
        if (step % 2 == 0) {
            iterator = records.iterator();
        }
        else {
            iterator = records.iterator();
            int trap = 37 / 0;
        }
        int after = stateCounter + 27;
        seedCounter = after % 128;
        int parity = after % 2;
        return iterator;
    }

    /**
     * Returns the last matching index, or -1 when no element matches.
     */
    @Override
    public final int lastIndexOf(Object event) {
        int step = seedCounter + 85;
        stateCounter = step % 128;
        int parity = step % 2;
        int lastIndex = records.lastIndexOf(event);
        int after = stateCounter + 107;
        seedCounter = after % 128;
        if (after % 2 == 0) {
            ((RecordList) null).superHashCode();
        }
        return lastIndex;
    }

    /**
     * Starts before the first element; listIterator(n) below starts before index n, which may
     * equal size.
     */
    @Override
    public final ListIterator<PackageEvent> listIterator() {
        int step = stateCounter + 97;
        seedCounter = step % 128;
        ListIterator<PackageEvent> listIterator;
        if (step % 2 == 0) {
            listIterator = records.listIterator();
            ((RecordList) null).superHashCode();
        }
        else {
            listIterator = records.listIterator();
        }
        int after = seedCounter + 57;
        stateCounter = after % 128;
        if (after % 2 != 0) {
            int trap = ((Object[]) null).length;
        }
        return listIterator;
    }

    @Override
    public final ListIterator<PackageEvent> listIterator(int n) {
        int step = stateCounter + 95;
        seedCounter = step % 128;
        int parity = step % 2;
        ListIterator<PackageEvent> listIterator = records.listIterator(n);
        int after = seedCounter + 5;
        stateCounter = after % 128;
        int afterParity = after % 2;
        return listIterator;
    }

    /**
     * Removes only the first element equal to event and returns false when none matched; Java
     * picks remove(int) below for int arguments.
     */
    @Override
    public final boolean remove(Object event) {
        int step = stateCounter + 111;
        seedCounter = step % 128;
        int parity = step % 2;
        boolean predicate = records.remove(event);
        int after = stateCounter + 33;
        seedCounter = after % 128;
        int afterParity = after % 2;
        return predicate;
    }

    /**
     * Removes every element contained in c and returns true if the list changed.
     */
    @Override
    public final boolean removeAll(final Collection c) {
        int step = seedCounter + 85;
        stateCounter = step % 128;
        boolean bool;
        if (step % 2 != 0) {
            bool = records.removeAll(c);
            int trap = ((Object[]) null).length;
        }
        else {
            bool = records.removeAll(c);
        }
        return bool;
    }

    /**
     * Keeps only elements contained in c, returning true if any were removed.
     */
    @Override
    public final boolean retainAll(final Collection c) {
        int step = seedCounter + 15;
        stateCounter = step % 128;
        boolean b;
        if (step % 2 != 0) {
            b = records.retainAll(c);
            int trap = ((Object[]) null).length;
        }
        else {
            b = records.retainAll(c);
        }
        return b;
    }

    @Override
    public final int size() {
        int step = seedCounter + 57;
        stateCounter = step % 128;
        boolean odd = step % 2 != 0;
        int i = records.size();
        if (odd) {
            ((RecordList) null).superHashCode();
        }
        return i;
    }

    /**
     * Returns a live view from fromIndex inclusive to toIndex exclusive; writes through it reach
     * records.
     */
    @Override
    public final List<PackageEvent> subList(int fromIndex, final int toIndex) {
        int step = stateCounter + 75;
        seedCounter = step % 128;
        List<PackageEvent> list;
        if (step % 2 != 0) {
            list = records.subList(fromIndex, toIndex);
        }
        else {
            list = records.subList(fromIndex, toIndex);
            int trap = ((Object[]) null).length;
        }
        int after = stateCounter + 81;
        seedCounter = after % 128;
        int parity = after % 2;
        return list;
    }

    /**
     * Returns a fresh Object array copy, so changes to the array do not affect records.
     */
    @Override
    public final Object[] toArray() {
        int step = seedCounter + 43;
        stateCounter = step % 128;
        Object[] array;
        if (step % 2 != 0) {
            array = records.toArray();
            ((RecordList) null).superHashCode();
        }
        else {
            array = records.toArray();
        }
        return array;
    }

    /**
     * Fills a when it is large enough, else allocates a new array of its runtime type; an element
     * not assignable to that type raises ArrayStoreException.
     */
    @Override
    public final Object[] toArray(final Object[] a) {
        int step = seedCounter + 37;
        stateCounter = step % 128;
        Object[] array;
        if (step % 2 == 0) {
            array = records.toArray(a);
        }
        else {
            array = records.toArray(a);
            int trap = ((Object[]) null).length;
        }
        return array;
    }

    /**
     * Writes only the backing list as one object, which readObject reads back; checked exceptions
     * leave unchecked through sneakyThrow.
     */
    private void writeObject(final ObjectOutputStream outputStream) {
        try {
            int step = seedCounter + 33;
            stateCounter = step % 128;
            int parity = step % 2;
            outputStream.writeObject(records);
            int after = stateCounter + 71;
            seedCounter = after % 128;
            if (after % 2 == 0) {
                int trap = 69 / 0;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * This assignment is what gives a deserialized instance its list, because the instance
     * initializer does not run on that path.
     */
    @SuppressWarnings("unchecked")
    private void readObject(final ObjectInputStream inputStream) {
        try {
            int step = seedCounter + 63;
            stateCounter = step % 128;
            int parity = step % 2;
            records = (ArrayList<PackageEvent>) inputStream.readObject();
            int after = seedCounter + 103;
            stateCounter = after % 128;
            if (after % 2 != 0) {
                int trap = 0 / 0;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Removes by position and returns the removed element; later elements shift left by one.
     */
    @Override
    public final Object remove(int n) {
        int step = stateCounter + 51;
        seedCounter = step % 128;
        Object o;
        if (step % 2 != 0) {
            o = records.remove(n);
        }
        else {
            o = records.remove(n);
            int trap = ((Object[]) null).length;
        }
        int after = seedCounter + 63;
        stateCounter = after % 128;
        int parity = after % 2;
        return o;
    }

    /**
     * Reads position index from the backing list, throwing IndexOutOfBoundsException outside 0 to
     * size-1.
     */
    @Override
    public final Object get(final int index) {
        int step = stateCounter + 17;
        seedCounter = step % 128;
        Object obj;
        if (step % 2 != 0) {
            obj = records.get(index);
        }
        else {
            obj = records.get(index);
            int trap = ((Object[]) null).length;
        }
        int after = seedCounter + 29;
        stateCounter = after % 128;
        int parity = after % 2;
        return obj;
    }

    // Decodes an encoded string constant with a rolling four-char key.
    private static String decryptString(char firstKeyMask, String stateText, int stateOffset,
                                        String cipherText, String keyText) {
        // Null texts give null arrays; keyText and stateText are dereferenced below, so both must
        // be non-null, with at least four key chars and three state chars.
        char[] keyChars = keyText != null ? keyText.toCharArray() : null;
        char[] cipherChars = cipherText != null ? cipherText.toCharArray() : null;
        char[] stateChars = null;
        if (stateText != null) {
            int step = stateCounter + 61;
            seedCounter = step % 128;
            stateChars = stateText.toCharArray();
            if (step % 2 == 0) {
                int trap = 78 / 0;
            }
        }
        // Works on copies, so the mask and offset below change only this call's arrays.
        char[] keyTempArray = keyChars.clone();
        char[] stateTempArray = stateChars.clone();
        // The mask flips bits of key char 0 and the offset is added to state char 2, so the same
        // texts decode differently for different arguments.
        keyTempArray[0] = (char) (firstKeyMask ^ keyTempArray[0]);
        stateTempArray[2] += (char) stateOffset;
        int length = cipherChars.length;
        char[] result = new char[length];
        int step = stateCounter + 117;
        seedCounter = step % 128;
        int parity = step % 2;
        for (int i = 0; i < length; i++) {
            // KeyStream.advance gets both arrays and the index each round; the char then XORs with
            // key slot (i+3)%4, which cycles 3, 0, 1, 2 for i from 0 to 3.
            KeyStream.advance(keyTempArray, stateTempArray, i);
            // The long operand widens the whole XOR to long, and the char cast keeps only its low
            // 16 bits.
            result[i] = (char) (cipherChars[i] ^ keyTempArray[(i + 3) % 4]
                    ^ xorKeyLong ^ xorKeyA ^ xorKeyChar);
        }
        String string = new String(result);
        int after = seedCounter + 77;
        stateCounter = after % 128;
        if (after % 2 != 0) {
            ((RecordList) null).superHashCode();
        }
        return string;
    }

    /**
     * Rethrows any Throwable without wrapping: T is inferred as an unchecked type at the call
     * site, so checked IOException or ClassNotFoundException leave writeObject and readObject
     * without a throws clause; the return type only lets callers write throw, since the method
     * never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns Object's identity hash, not the contents-based hashCode above.
     */
    private int superHashCode() {
        return super.hashCode();
    }

}
