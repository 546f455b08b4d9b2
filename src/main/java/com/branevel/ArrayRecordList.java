/*
 * Holds an ordered list of ModuleDescriptor records in a private ArrayList and passes each List
 * operation straight to that list, so callers get a typed list that can also be rendered as a map
 * and serialized. Every method also moves two static counters, stateCounter and stateOffset, each
 * time setting one from the other plus a constant modulo 128; because they are static, all
 * instances and threads share one sequence, and the parity checks depend on the whole call
 * history. asMap turns each record into its own map and files the resulting list under one key
 * made by decode. Java serialization goes through writeObject and readObject, which store and
 * restore only the backing list.
 */
package com.branevel;

import com.cipher.strings.CharPairCipher;

import java.io.IOException;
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

/**
 * Serializable is met by the private writeObject/readObject pair below rather than default field
 * serialization, so the stream holds just the records list.
 */
final class ArrayRecordList implements SerializableList, Serializable {

    /**
     * The four decode keys are static, non-final chars, and decode passes them to
     * CharPairCipher.decodePair in the order C, D, B, A; changing any value or that order changes
     * every decoded string.
     */
    private static char decodeKeyA = '\ub7c1';
    private static char decodeKeyB = '\u70f0';
    // Parity bookkeeping; on some parities a method deliberately faults at runtime.
    private static int stateCounter = 1;
    /**
     * Starts at 0 while stateCounter starts at 1; since every update is taken modulo 128, both
     * always stay within 0 to 127.
     */
    private static int stateOffset = 0;
    private static char decodeKeyC = '\ucb34';
    private static char decodeKeyD = '\u2b6f';
    /**
     * The backing store for all operations; readObject replaces it as a whole, so it is not final.
     */
    private ArrayList<ModuleDescriptor> records = new ArrayList<>();

    @Override
    public final void add(int index, Object element) {
        // Traced from the initial state: stateOffset 0 gives step 41, so stateCounter becomes 41,
        // then next is 41 + 63 = 104, stateOffset becomes 104, and since 104 is even the method
        // returns normally.
        int step = stateOffset + 41;
        stateCounter = step % 128;
        // The cast comes before the insert, so an element that is not a ModuleDescriptor raises
        // ClassCastException and leaves the list unchanged.
        ModuleDescriptor record = (ModuleDescriptor) element;
        records.add(index, record);
        int next = stateCounter + 63;
        stateOffset = next % 128;
        if (next % 2 == 0) {
            return;
        }
        int length = ((Object[]) null).length;
    }

    @Override
    public final boolean add(Object element) {
        int step = stateOffset + 81;
        stateCounter = step % 128;
        // As in add(int, Object), a wrong element type fails at this cast before the list is
        // touched.
        ModuleDescriptor record = (ModuleDescriptor) element;
        boolean added = records.add(record);
        if (step % 2 == 0) {
            int trap = 44 / 0;
        }
        int next = stateCounter + 71;
        stateOffset = next % 128;
        if (next % 2 != 0) {
            int trap = 31 / 0;
        }
        return added;
    }

    @Override
    public final Object set(int index, Object element) {
        int step = stateCounter + 91;
        stateOffset = step % 128;
        // The replaced record is returned as Object to match the List signature; an index outside
        // 0 to size() - 1 throws from ArrayList.set.
        ModuleDescriptor record = (ModuleDescriptor) element;
        ModuleDescriptor previous = records.set(index, record);
        if (step % 2 != 0) {
            ((ArrayRecordList) null).baseHashCode();
        }
        int next = stateOffset + 33;
        stateCounter = next % 128;
        return previous;
    }

    @Override
    public final Map<String, Map<String, Object>> asMap() {
        // Presized to the current count; size() and iterator() are this class's own methods, so
        // building the map also advances the shared counters.
        List entries = new ArrayList<>(size());
        Iterator<ModuleDescriptor> iterator = iterator();
        while (iterator.hasNext()) {
            int step = stateCounter + 41;
            stateOffset = step % 128;
            // Each record supplies its own map, and the list keeps the backing list's order.
            entries.add(iterator.next().asMap());
        }
        Map map = new HashMap<>();
        // The map holds exactly one entry: the interned decoded key mapped to the list of record
        // maps.
        map.put(decode("\u0fba\u2de0\uc131\ued80\u6fd9\u15fc").intern(), entries);
        int next = stateCounter + 73;
        stateOffset = next % 128;
        if (next % 2 != 0) {
            ((ArrayRecordList) null).baseHashCode();
        }
        return map;
    }

    /**
     * Typed alternative to add(Object): the parameter is already a ModuleDescriptor, so no cast is
     * needed.
     */
    public final boolean addRecord(ModuleDescriptor record) {
        int step = stateOffset + 61;
        stateCounter = step % 128;
        boolean added = records.add(record);
        int next = stateOffset + 39;
        stateCounter = next % 128;
        if (next % 2 == 0) {
            int trap = 41 / 0;
        }
        return added;
    }

    @Override
    public final boolean addAll(int index, Collection collection) {
        int step = stateCounter + 57;
        stateOffset = step % 128;
        // No cast is applied to the collection's elements here, unlike add, so keeping the list to
        // ModuleDescriptor values rests with the caller.
        boolean changed = records.addAll(index, collection);
        int next = stateOffset + 71;
        stateCounter = next % 128;
        if (next % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return changed;
    }

    @Override
    public final boolean addAll(Collection collection) {
        int step = stateOffset + 117;
        stateCounter = step % 128;
        // Appends in the collection's iteration order; the result is true only if the list
        // changed.
        boolean changed = records.addAll(collection);
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return changed;
    }

    @Override
    public final void clear() {
        int step = stateCounter + 111;
        stateOffset = step % 128;
        records.clear();
        if (step % 2 != 0) {
            ((ArrayRecordList) null).baseHashCode();
        }
    }

    @Override
    public final boolean contains(Object element) {
        int step = stateCounter + 111;
        stateOffset = step % 128;
        // Uses equals on the stored records, so a match depends on ModuleDescriptor's equality.
        boolean found = records.contains(element);
        int next = stateOffset + 61;
        stateCounter = next % 128;
        if (next % 2 == 0) {
            ((ArrayRecordList) null).baseHashCode();
        }
        return found;
    }

    @Override
    public final boolean containsAll(Collection collection) {
        int step = stateOffset + 23;
        stateCounter = step % 128;
        boolean found = records.containsAll(collection);
        if (step % 2 == 0) {
            int trap = 53 / 0;
        }
        int next = stateCounter + 83;
        stateOffset = next % 128;
        if (next % 2 != 0) {
            int trap = 25 / 0;
        }
        return found;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof ArrayRecordList)) {
            // For any argument that is not an ArrayRecordList, this is the backing list's equality.
            return records.equals(other);
        }
        int step = stateCounter + 17;
        stateOffset = step % 128;
        boolean equal = records.equals((ArrayRecordList) other);
        if (step % 2 != 0) {
            ((ArrayRecordList) null).baseHashCode();
        }
        int next = stateCounter + 67;
        stateOffset = next % 128;
        return equal;
    }

    @Override
    public final int hashCode() {
        int step = stateOffset + 55;
        stateCounter = step % 128;
        int next = stateCounter + 65;
        stateOffset = next % 128;
        if (next % 2 != 0) {
            ((ArrayRecordList) null).baseHashCode();
        }
        // Hashing the backing list keeps hashCode consistent with equals, which also compares
        // through the backing list.
        return records.hashCode();
    }

    @Override
    public final int indexOf(Object element) {
        int step = stateOffset + 9;
        stateCounter = step % 128;
        // Returns the first matching position, or -1 when no record is equal.
        int position = records.indexOf(element);
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return position;
    }

    @Override
    public final boolean isEmpty() {
        int step = stateCounter + 97;
        stateOffset = step % 128;
        boolean empty = records.isEmpty();
        int next = stateCounter + 53;
        stateOffset = next % 128;
        if (next % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return empty;
    }

    @Override
    public final Iterator<ModuleDescriptor> iterator() {
        int step = stateCounter + 65;
        stateOffset = step % 128;
        // This is the backing list's own iterator, so remove through it changes this list, and
        // other structural changes during iteration make it throw ConcurrentModificationException.
        Iterator<ModuleDescriptor> iterator = records.iterator();
        int next = stateCounter + 7;
        stateOffset = next % 128;
        if (next % 2 != 0) {
            ((ArrayRecordList) null).baseHashCode();
        }
        return iterator;
    }

    @Override
    public final int lastIndexOf(Object element) {
        int step = stateOffset + 125;
        stateCounter = step % 128;
        // Searches from the end and returns -1 when no record is equal.
        int position = records.lastIndexOf(element);
        if (step % 2 == 0) {
            int trap = 24 / 0;
        }
        int next = stateOffset + 3;
        stateCounter = next % 128;
        if (next % 2 == 0) {
            int trap = 81 / 0;
        }
        return position;
    }

    @Override
    public final ListIterator<ModuleDescriptor> listIterator() {
        int step = stateCounter + 97;
        stateOffset = step % 128;
        // Like iterator(), this is a live iterator over the backing list, so set, add and remove
        // through it change this list.
        ListIterator<ModuleDescriptor> iterator = records.listIterator();
        int next = stateOffset + 73;
        stateCounter = next % 128;
        return iterator;
    }

    @Override
    public final ListIterator<ModuleDescriptor> listIterator(int index) {
        int step = stateOffset + 9;
        stateCounter = step % 128;
        // The start index may range from 0 to size() inclusive; anything else throws
        // IndexOutOfBoundsException.
        ListIterator<ModuleDescriptor> iterator = records.listIterator(index);
        int next = stateOffset + 69;
        stateCounter = next % 128;
        return iterator;
    }

    @Override
    public final boolean remove(Object element) {
        int step = stateCounter + 115;
        stateOffset = step % 128;
        // Removes only the first equal record; remove(int) below is the positional overload.
        boolean removed = records.remove(element);
        if (step % 2 != 0) {
            int trap = 68 / 0;
        }
        return removed;
    }

    @Override
    public final boolean removeAll(Collection collection) {
        int step = stateOffset + 105;
        stateCounter = step % 128;
        // Removes every record equal to any element of the collection, including duplicates.
        boolean changed = records.removeAll(collection);
        if (step % 2 == 0) {
            ((ArrayRecordList) null).baseHashCode();
        }
        int next = stateCounter + 67;
        stateOffset = next % 128;
        if (next % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return changed;
    }

    @Override
    public final boolean retainAll(Collection collection) {
        int step = stateOffset + 15;
        stateCounter = step % 128;
        // Keeps only records equal to some element of the collection and returns true if anything
        // was removed.
        boolean changed = records.retainAll(collection);
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        int next = stateCounter + 117;
        stateOffset = next % 128;
        if (next % 2 != 0) {
            int trap = 23 / 0;
        }
        return changed;
    }

    @Override
    public final int size() {
        int step = stateOffset + 27;
        stateCounter = step % 128;
        int count = records.size();
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return count;
    }

    @Override
    public final List<ModuleDescriptor> subList(int fromIndex, int toIndex) {
        int step = stateCounter + 107;
        stateOffset = step % 128;
        // The sublist is a view backed by records, so changes through it write through, and
        // structural changes made directly to records afterwards invalidate it.
        List<ModuleDescriptor> list = records.subList(fromIndex, toIndex);
        int next = stateOffset + 23;
        stateCounter = next % 128;
        if (next % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return list;
    }

    @Override
    public final Object[] toArray() {
        int step = stateOffset + 107;
        stateCounter = step % 128;
        // A new array each call, so writing into it does not change the list.
        Object[] array = records.toArray();
        if (step % 2 == 0) {
            ((ArrayRecordList) null).baseHashCode();
        }
        return array;
    }

    @Override
    public final Object[] toArray(Object[] target) {
        int step = stateCounter + 41;
        stateOffset = step % 128;
        // If target is large enough it is filled and returned, with the slot after the last record
        // set to null when space remains; otherwise a new array of target's runtime type is made,
        // and an incompatible component type throws ArrayStoreException.
        Object[] filled = records.toArray(target);
        if (step % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        int next = stateOffset + 73;
        stateCounter = next % 128;
        return filled;
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        int step = stateCounter + 101;
        stateOffset = step % 128;
        // Only the backing list goes into the stream; the counters and keys are static and not
        // serialized.
        stream.writeObject(records);
        if (step % 2 != 0) {
            ((ArrayRecordList) null).baseHashCode();
        }
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        int step = stateCounter + 71;
        stateOffset = step % 128;
        // The unchecked cast verifies only that an ArrayList was read, not the type of its
        // elements.
        records = (ArrayList<ModuleDescriptor>) stream.readObject();
        int next = stateOffset + 59;
        stateCounter = next % 128;
    }

    @Override
    public final Object remove(int index) {
        int step = stateCounter + 111;
        stateOffset = step % 128;
        // Removes by position and shifts later records one place left, returning the removed
        // record.
        ModuleDescriptor removed = records.remove(index);
        int next = stateCounter + 29;
        stateOffset = next % 128;
        if (next % 2 != 0) {
            ((ArrayRecordList) null).baseHashCode();
        }
        return removed;
    }

    @Override
    public final Object get(int index) {
        int step = stateCounter + 105;
        stateOffset = step % 128;
        // An index outside 0 to size() - 1 throws IndexOutOfBoundsException from ArrayList.get.
        ModuleDescriptor record = records.get(index);
        int next = stateCounter + 23;
        stateOffset = next % 128;
        if (next % 2 != 0) {
            int trap = 94 / 0;
        }
        return record;
    }

    /**
     * Copies the text into a char array, deciphers it in place two characters at a time with the
     * four static keys, then treats the first deciphered character as the length of the result;
     * the input length must be even, because each pass reads index + 1. A six-character input,
     * like the one in asMap, gives three pairs and can yield at most five result characters.
     */
    private static String decode(String encodedText) {
        char[] encoded = null;
        int step = stateOffset + 105;
        stateCounter = step % 128;
        if (encodedText != null) {
            int next = stateCounter + 47;
            stateOffset = next % 128;
            encoded = encodedText.toCharArray();
            int after = stateCounter + 103;
            stateOffset = after % 128;
        }
        char[] decoded = new char[encoded.length];
        char[] pair = new char[2];
        int loopStep = stateCounter + 105;
        stateOffset = loopStep % 128;
        // characters are deciphered two at a time
        for (int index = 0; index < encoded.length; index += 2) {
            pair[0] = encoded[index];
            int second = index + 1;
            pair[1] = encoded[second];
            CharPairCipher.decodePair(pair, decodeKeyC, decodeKeyD, decodeKeyB, decodeKeyA);
            decoded[index] = pair[0];
            decoded[second] = pair[1];
        }
        // the first deciphered character holds the text length
        char length = decoded[0];
        // Characters past the stated length are dropped, and a length larger than the remaining
        // characters makes the String constructor throw StringIndexOutOfBoundsException.
        return new String(decoded, 1, length);
    }

    /**
     * Returns Object's identity-based hash, bypassing the records-based hashCode override above.
     */
    private int baseHashCode() {
        return super.hashCode();
    }
}
