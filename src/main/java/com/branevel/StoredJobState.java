package com.branevel;

import com.branevel.core.log.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A stored configuration node backed by a map of values.
 */
final class StoredJobState implements ConfigNode, Serializable {

	/**
	 * The internal map of values.
	 */
	private Map entries;

	/**
	 * The parent configuration node.
	 */
	private WeakReference<ConfigNode> parent;

	/**
	 * Constructor. Creates a new configuration node based on the specified map of
	 * values.
	 * 
	 * @param entries the map of configuration values
	 * @param n the parent node (if any)
	 */
	StoredJobState(Map entries, ConfigNode n) {
		if (entries == null) {
			throw new NullPointerException(decodeString(27, '\0', 0).intern());
		}
		this.entries = entries;
		if (n != null) {
			parent = new WeakReference(n);
		}
	}

	/**
	 * Returns a string.
	 * 
	 * @param key the key
	 * @return the value
	 */
	@Override
	public final String getString(String key) {
		decodeString(30, '\0', 45).intern();
		if (key == null) throw new NullPointerException(decodeString(18, '\0', 27).intern());
		Object v = entries.get(key);
		if (v == null) {
			return null;
		}
		if (v instanceof String) {
			return (String) v;
		}
	      return v == null ? null : String.valueOf(v);
	   }

	/**
	 * Returns an integer.
	 * 
	 * @param key the key
	 * @return the value
	 */
	@Override
	public final Integer getInteger(String key) {
		decodeString(30, '\u0c88', 75).intern();
		if (key == null) throw new NullPointerException(decodeString(18, '\0', 27).intern());
		Number v = (Number) entries.get(key);
		return (v == null) ? null
				: ((v instanceof Integer) ? (Integer) v : Integer.valueOf(v.intValue()));
	}

	/**
	 * Returns an long.
	 * 
	 * @param key the key
	 * @return the value
	 */
	@Override
	public final Long getLong(String key) {
		decodeString(30, '\ucab5', 140).intern();
		if (key == null) throw new NullPointerException(decodeString(18, '\0', 27).intern());
		Number v = (Number) entries.get(key);
		return (v == null) ? null
				: ((v instanceof Long) ? (Long) v : Long.valueOf(v.longValue()));
	}

	/**
	 * Returns a double.
	 * 
	 * @param key the key
	 * @return the value
	 */
	@Override
	public final Double getDouble(String key) {
		decodeString(30, '\u047a', 170).intern();
		if (key == null) throw new NullPointerException(decodeString(18, '\0', 27).intern());
		Number v = (Number) entries.get(key);
		return (v == null) ? null
				: ((v instanceof Double) ? (Double) v : Double.valueOf(v.doubleValue()));
	}

	/**
	 * Returns a boolean.
	 * 
	 * @param key the key
	 * @return the value
	 */
	@Override
	public final Boolean getBoolean(String key) {
		decodeString(30, '\ue180', 105).intern();
		if (key == null) throw new NullPointerException(decodeString(18, '\0', 27).intern());
		Object v = entries.get(key);
		if (v instanceof String) {
			String s = (String) v;
			Boolean b = Boolean.valueOf(s);
			if (!b.booleanValue()
					&& !s.equalsIgnoreCase(decodeString(5, '\0', 135).intern())) {
				throw new ClassCastException();
			}
			return b;
		} else {
			return (Boolean) v;
		}

	}

	/**
	 * Returns the key set.
	 * 
	 * @return the key set
	 */
	@Override
	public final Set<String> keySet() {
		return entries.keySet();
	}

	/**
	 * Returns a sorted key set.
	 * 
	 * @return a new sorted key set
	 */
	@Override
	public final SortedSet<String> sortedKeys() {
		return new TreeSet<String>(entries.keySet());
	}

	/**
	 * Returns true of false depending on whether the specified key exists with a
	 * non <code>null</code> value.
	 * 
	 * @param key the key
	 * @return true or false
	 */
	@Override
	public final boolean containsKey(String key) {
		if (!entries.containsKey(key)) {
			return false;
		} else {
			return (entries.get(key) != null);
		}
	}

	/**
	 * Returns the map of values.
	 * 
	 * @return the map
	 */
	@Override
	public final Map asMap() {
		return entries;
	}

	/**
	 * Returns a subtree
	 * 
	 * @param key the key
	 * @return the subtree if any, or <code>null</code>
	 */
	@Override
	public final ConfigNode getSection(String key) {
		decodeString(48, '\0', 291).intern();
		if (key == null) throw new NullPointerException(decodeString(18, '\0', 27).intern());
		return (ConfigNode) entries.get(key);
	}

	/**
	 * Returns a list of subtrees.
	 * 
	 * @param key the key
	 * @return the list of subtrees if any, or <code>null</code>
	 */
	@Override
	public final List<ConfigNode> getSections(String key) {
		decodeString(49, '\0', 200).intern();
		if (key == null) throw new NullPointerException(decodeString(18, '\0', 27).intern());
		return (List<ConfigNode>) entries.get(key);
	}

	/**
	 * Returns a string list.
	 * 
	 * @param key the key
	 * @return the list of strings if any, or <code>null</code>
	 */
	@Override
	public final List<String> getStringList(String key) {
		decodeString(42, '\0', 249).intern();
		if (key == null) throw new NullPointerException(decodeString(18, '\0', 27).intern());
		return (List<String>) entries.get(key);
	}

	/**
	 * Returns true or false according to whether the two configuration trees match.
	 * 
	 * @param o the object to test
	 * @return true or false
	 */
	@Override
	public final boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (!(o instanceof StoredJobState)) {
			return false;
		}

		StoredJobState other = (StoredJobState) o;
		return mapsEqual(entries, other.entries);
	}

	/**
	 * Returns true or false according to whether the two map instances match.
	 * 
	 * @param map1 the first map
	 * @param map2 the second map
	 * @return true or false
	 */
	private boolean mapsEqual(Map map1, Map map2) {
		if (map1 == null && map2 == null) {
			return true;
		} else if (map1 != null && map2 == null) {
			return false;
		} else if (map1 == null && map2 != null) {
			return false;
		} else if (map1.size() != map2.size()) {
			return false;
		}

		try {
			for (Iterator i = map1.keySet().iterator(); i.hasNext();) {
				Object key = i.next();
				Object value = map1.get(key);
				Object otherValue = map2.get(key);

				if (otherValue == null) {
					return false;
				} else {
					if (deepEquals(value, otherValue)) {
						continue;
					}
					return false;
				}
			}
		} catch (ClassCastException e) {
			return false;
		} catch (NullPointerException e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true or false according to whether the two objects should be
	 * considered equal.
	 * 
	 * @param a the first object
	 * @param b the second object
	 * @return true or false
	 */
	private boolean deepEquals(Object a, Object b) {
		if (a instanceof Array && b instanceof Array) {
			Array aa = (Array) a;
			Array ba = (Array) b;

			if (aa == null && ba == null) {
				return true;
			} else if (aa == null || ba == null) {
				return false;
			}
			int length = Array.getLength(aa);
			if (length != Array.getLength(ba)) {
				return false;
			}
			for (int i = 0; i < length; i++) {
				Object aObj = Array.get(aa, i);
				Object bObj = Array.get(ba, i);
				if (aObj == null || !deepEquals(aObj, bObj)) {
					return false;
				}
			}
			return true;
		} else if (a instanceof Map && b instanceof Map) {
			return (mapsEqual((Map) a, (Map) b));
		}
		return a.equals(b);
	}

	/**
	 * Returns the hash code.
	 * 
	 * @return the hash code
	 */
	@Override
	public final int hashCode() {
		return (entries == null) ? 0 : entries.hashCode();
	}

	private void writeObject(ObjectOutputStream stream) {
		try {
			stream.writeObject(entries);
		} catch (Throwable thr) {
			throw rethrow(thr);
		}
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		entries = (Map) stream.readObject();
	}

	/**
	 * Reparents contained child nodes.
	 * 
	 * @param p the node to reparent to
	 */
	protected static void reparentChildren(StoredJobState p) {
		if (p == null) {
			return;
		}

		for (Iterator i = p.entries.values().iterator(); i.hasNext();) {
			Object e = i.next();
			if (!(e instanceof StoredJobState)) {
				continue;
			}

			StoredJobState c = (StoredJobState) e;
			if (c.parent != null) {
				c.parent = new WeakReference(p);
			}
		}
	}

			private static char[] charTable;
			private static long decodeKey;

			// Rethrows any throwable without declaring it
			private static <N extends Throwable> RuntimeException rethrow(Throwable thr) throws N {
				throw (N) thr;
			}

	// Decodes an obfuscated string of the given length from the character table
	private static String decodeString(int len, char c, int dk) {
		char[] ret = new char[len];
		for (int i = 0; i < len; i++) {
			ret[i] = (char) (int) (c ^ (i * decodeKey) ^ charTable[dk + i]);
		}
		return new String(ret);
	}
		
	static
	{
		initKeys();
		new Logger();
	}

	static void initKeys() {
		decodeKey = -6187316253645045834L;
		charTable = new char[] {};
	}
	
}
