/*
 * A hash map of string keys that also carries a numeric id, a mutable sequence and its own copy of
 * a tag list, so equality and hashing cover the inherited entries plus these fields. Records sort
 * by descending id, advance moves the sequence forward in steps of 10000, and asMap exports the
 * three fields under keys produced by decodeString. Two static ints, tick and counter, are shared
 * by all instances and rewritten modulo 128 by most methods, so the values they hold depend on the
 * order of calls across every record.
 */
package com.branevel;

import com.strings.cipher.XxteaCipher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TaggedRecord extends HashMap<String, Object>
		implements MapProvider<String, Object>, Serializable, Comparable {
	private final long id;
	private long sequence;
	private final List<String> tags;
	/**
	 * Every write reduces modulo 128, which keeps both counters in the range 0 to 127.
	 */
	private static int tick = 1;
	private static int counter = 0;

	// Orders by descending id.
	@Override
	public final int compareTo(Object o) {
		// Casting throws ClassCastException for any other type. Example: for ids 3 and 7 the call
		// returns 1, so the record with id 7 sorts first.
		TaggedRecord rhs = (TaggedRecord) o;
		if (id < rhs.id) {
			tick = (counter + 125) % 128;
			return 1;
		}
		if (id > rhs.id) {
			tick = (counter + 89) % 128;
			return -1;
		}
		return 0;
	}
	TaggedRecord(long id, long sequence, List<String> tags) {
		this.id = id;
		this.sequence = sequence;
		// Copying means later changes to the caller's list never reach this record; null becomes
		// an empty list.
		this.tags = tags == null ? (List<String>) new ArrayList<String>() : (List<String>) new ArrayList<>(tags);
	}



	final long getId() {
		counter = (tick + 5) % 128;
		return this.id;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			if ((counter = (tick + 89) % 128) % 2 != 0) {
				((TaggedRecord) null).hashCode();
			}
			return false;
		}
		// Inherited map entries are compared before the record's own fields.
		if (!super.equals(o)) {
			return false;
		}
		final TaggedRecord rhs = (TaggedRecord) o;
		if (id != rhs.id) {
			return false;
		}
		if (sequence == rhs.sequence) {
			return tags.equals(rhs.tags);
		}
		return (tick = (counter + 67) % 128) % 2 == 0;
	}

	final void setSequence(long sequence) {
		this.sequence = sequence;
		tick = (counter + 77) % 128;
	}

	final void advance() {
		// Both arms of the ternary test sequence == 0. Example: id 42 with sequence 0 becomes
		// 10042, and the next call gives 20042.
		if ( ( (counter = (tick + 49) % 128) % 2 != 0 ? sequence == 0 : sequence == 0) ) {
			sequence = id + 10000;
			tick = (counter + 25) % 128;
		} else {
			sequence += 10000;
		}
	}

	@Override
	public final int hashCode() {
		counter = (tick + 69) % 128;
		// Folds the map hash, each 64-bit field with its high word XORed into its low word, and
		// the tag hash, using a multiplier of 31.
		int result = ((super.hashCode() * 31 + (int) (id ^ (id >>> 32))) * 31 + (int) (sequence ^ (sequence >>> 32))) * 31 + tags.hashCode();
		if ((tick = (counter + 37) % 128) % 2 == 0) {
			((TaggedRecord) null).hashCode();
		}
		return result;
	}

	@Override
	public final Map<String, Object> asMap() {
		// A new map is built on each call; it holds the tag list field itself rather than a copy.
		Map<String, Object> map = new HashMap<>();
		map.put(decodeString(new int[] {-2047201739, 1744196145}, 3).intern(), id);
		map.put(decodeString(new int[] {1303218360, 1109498317}, 3).intern(), sequence);
		map.put(decodeString(new int[] {-722925665, 1995913774}, 4).intern(), tags);
		tick = (counter + 43) % 128;
		return map;
	}

	/**
	 * Compares only the tag lists, element by element in order, ignoring id, sequence and map
	 * entries.
	 */
	final boolean hasSameTags(TaggedRecord rhs) {
		boolean oddCounter = (counter = (tick + 117) % 128) % 2 != 0;
		boolean same = tags.equals(rhs.tags);
		if (oddCounter) {
			((TaggedRecord) null).hashCode();
		}
		return same;
	}

	// Key placeholder
	private static int[] cipherKey = new int[18];

	/**
	 * Splits each pair of ints into four 16-bit chars (high half first), runs XxteaCipher.crypt on
	 * them with false as its third argument, and writes the four results back in order. The
	 * encoded array must have an even length, and length cannot exceed twice its size.
	 */
	private static String decodeString(int[] encoded, int length) {
		char[] v = new char[4];
		char[] decoded = new char[encoded.length << 1];
		// Working on a clone means any change crypt makes to its key array leaves the shared
		// cipherKey unchanged.
		int[] key = cipherKey.clone();
		tick = (counter + 55) % 128;
		for (int i = 0; i < encoded.length; i += 2) {
			int j = i + 1;
			v[0] = (char) (encoded[i] >> 16);
			v[1] = (char) encoded[i];
			v[2] = (char) (encoded[j] >> 16);
			v[3] = (char) encoded[j];
			XxteaCipher.crypt(v, key, false);
			decoded[i << 1] = v[0];
			decoded[(i << 1) + 1] = v[1];
			decoded[(i << 1) + 2] = v[2];
			decoded[(i << 1) + 3] = v[3];
		}
		return new String(decoded, 0, length);
	}
}
