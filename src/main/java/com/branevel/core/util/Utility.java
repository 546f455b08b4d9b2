/*
 * Static helpers for random text, Base64 conversion, reading application meta-data, a
 * device-derived integer, stack-trace formatting, a screen-on check and a regex-free split. Every
 * text constant they use comes from decodeString, which rebuilds characters from keyChars and
 * keyMultiplier; initStringKeys sets both in the static initializer, so it must run before any
 * decode. Most methods also advance the shared seed and phase counters, always reducing them
 * modulo 128 so both stay in 0..127. Checked exceptions from reflection or charset lookups leave
 * the public methods unchecked through sneakyRethrow, while getApplicationMetaData reports its
 * failures to CaughtExceptionManager and returns null instead.
 */
package com.branevel.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Base64;
import android.view.Display;

import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.log.Logger;

import java.util.Random;
import java.util.UUID;

public class Utility {
	// rolling state shared by the branch checks of all methods
	private static int seed;
	/**
	 * Table that decodeString reads at offset + i; every decode call needs offset + size to stay
	 * within its length.
	 */
	private static char[] keyChars;
	/**
	 * Multiplied by the character index, so each position of a decoded string is XORed with a
	 * different value.
	 */
	private static long keyMultiplier;
	/**
	 * Starts at 1 while seed starts at 0.
	 */
	private static int phase = 1;

	static {
		// Runs first so the key table is in place before any later step or method can decode a
		// string.
		initStringKeys();
		new Logger();
		int next = seed + 111;
		phase = next % 128;
		if (next % 2 == 0) {
			try {
				int length = ((Object[]) null).length;
			} catch (Throwable e) {
				throw e;
			}
		}
	}

	/**
	 * Returns null when length is zero or negative. When the rolling value is even, each char is
	 * uniform over min..max inclusive, e.g. min 97 and max 122 give nextInt(26) + 97.
	 */
	public static String randomString(int min, int max, int length) {
		if (length <= 0) {
			int next = seed + 15;
			phase = next % 128;
			if (next % 2 == 0) {
				try {
					int nullLength = ((Object[]) null).length;
				} catch (Throwable e) {
					throw e;
				}
			}
			return null;
		}
		// A fresh, unseeded Random is made on each call.
		Random r = new Random();

		char[] randomString = new char[length];
		int a = 0;

		while (a < length) {
			int next = phase + 41;
			seed = next % 128;
			if (next % 2 == 0) {
				randomString[a] = (char) (r.nextInt(max - min + 1) + min);
				a++;
				continue;
			}
			randomString[a] = (char) (r.nextInt(max - min - 0) + min);
			a += 116;
		}
		return new String(randomString);
	}

	/**
	 * Encodes the input's bytes in a charset whose name is decoded at call time; the parity of the
	 * rolling value picks NO_PADDING or DEFAULT flags along with different decode arguments.
	 */
	public static String base64(String input) {
		try {
			int next = seed + 55;
			phase = next % 128;
			String output;
			if (next % 2 == 0) {
				output = Base64.encodeToString(input.getBytes(decodeString(4, '\uad58', 1).intern()), Base64.NO_PADDING);
			} else {
				output = Base64.encodeToString(input.getBytes(decodeString(5, '\uad58', 0).intern()), Base64.DEFAULT);
			}
			int after = phase + 125;
			seed = after % 128;
			if (after % 2 != 0) {
				try {
					((Utility) null).superHashCode();
					return output;
				} catch (Throwable e) {
					throw e;
				}
			}
			return output;
		} catch (Throwable undeclared) {
			// An unsupported charset name surfaces here and is rethrown unchanged without a throws
			// clause.
			throw sneakyRethrow(undeclared);
		}
	}

	public static byte[] unBase64Data(String input) {
		int next = phase + 39;
		seed = next % 128;
		// DEFAULT flags accept line breaks; malformed input makes Base64.decode throw
		// IllegalArgumentException.
		return Base64.decode(input, Base64.DEFAULT);
	}

	public static String unBase64(String input) {
		try {
			byte[] decoded = unBase64Data(input);
			// Uses the same decode arguments as base64's odd branch, so text encoded on that
			// branch converts back to the same string.
			String result = new String(decoded, decodeString(5, '\uad58', 0).intern());
			int next = seed + 19;
			phase = next % 128;
			if (next % 2 != 0) {
				return result;
			}
			try {
				int length = ((Object[]) null).length;
				return result;
			} catch (Throwable e) {
				throw e;
			}
		} catch (Throwable undeclared) {
			throw sneakyRethrow(undeclared);
		}
	}

	/**
	 * Reflectively calls two no-argument methods on the context, on a class resolved by a decoded
	 * name, to get a PackageManager and a package name, then reads that package's meta-data; any
	 * failure is reported and yields null.
	 */
	public static Bundle getApplicationMetaData(Context context) {
		int next = phase + 91;
		seed = next % 128;
		PackageManager pm;
		try {
			if (next % 2 != 0) {
				int length = ((Object[]) null).length;
			}
			try {
				pm = (PackageManager) Class.forName(decodeString(23, '\0', 5).intern())
						.getMethod(decodeString(17, '\u05ce', 28).intern(), (Class<?>[]) null)
						.invoke(context, (Object[]) null);
			} catch (Throwable throwable) {
				// Reflective calls wrap the callee's exception in InvocationTargetException;
				// rethrowing the cause hands the real exception to the handler.
				Throwable cause = throwable.getCause();
				if (cause != null) {
					throw cause;
				}
				throw throwable;
			}
		} catch (Throwable throwable) {
			CaughtExceptionManager.handleException(throwable);
			decodeString(32, '\0', 59).intern();
			return null;
		}

		int step = phase + 17;
		seed = step % 128;
		String packageName;
		try {
			packageName = (String) Class.forName(decodeString(23, '\0', 5).intern())
					.getMethod(decodeString(14, '\uf7c6', 45).intern(), (Class<?>[]) null)
					.invoke(context, (Object[]) null);
		} catch (Throwable throwable) {
			try {
				Throwable cause = throwable.getCause();
				if (cause != null) {
					throw cause;
				}
				throw throwable;
			} catch (Throwable failure) {
				CaughtExceptionManager.handleException(failure);
				decodeString(32, '\0', 59).intern();
				return null;
			}
		}

		try {
			// GET_META_DATA is needed for metaData to be filled; it may still be null when the
			// package declares none.
			return pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
		} catch (Throwable throwable) {
			CaughtExceptionManager.handleException(throwable);
			decodeString(32, '\0', 59).intern();
			return null;
		}
	}

	public static int getUniquePhoneIdentity() {
		// Because the left operand is a String, each length remainder is appended as digit text
		// rather than summed, e.g. a BOARD of length 12 adds "2" and a BRAND of length 6 adds "6".
		String m_szUniqueID = decodeString(2, '\u3130', 91).intern()

				+ Build.BOARD.length() % 10 + Build.BRAND.length() % 8
				+ Build.CPU_ABI.length() % 7 + Build.DEVICE.length() % 6
				+ Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 8
				+ Build.PRODUCT.length() % 7;

		int hashCode;
		try {
			// A static Build field named by a decoded string is read with get(null); a missing
			// field, or a null value hitting toString, goes to the fallback below.
			String imei = Build.class.getField(decodeString(6, '\0', 93).intern()).get(null)
					.toString();
			// Both int hashes are widened to the UUID's two long halves, and the UUID's text is
			// hashed again into the returned int.
			hashCode = new UUID(m_szUniqueID.hashCode(), imei.hashCode())
					.toString().hashCode();
		} catch (Exception e) {
			CaughtExceptionManager.handleException(e);
			// The fallback swaps in a fixed decoded string, so the result still depends only on
			// the device's Build fields.
			String serial = decodeString(6, '\u586b', 99).intern();
			return new UUID(m_szUniqueID.hashCode(), serial.hashCode())
					.toString().hashCode();
		}
		int next = phase + 11;
		seed = next % 128;
		return hashCode;
	}

	public static String getCurrentStacktrace(Thread thread) {
		// Initial capacity of 500 chars; the buffer grows as needed for deep stacks.
		StringBuffer result = new StringBuffer(500);

		StackTraceElement[] stackTraceElements = thread.getStackTrace();
		int next = seed + 103;
		phase = next % 128;
		for (int i = 0; i < stackTraceElements.length; i++) {
			// Each frame is framed by the same decoded prefix and suffix strings, one frame per
			// entry.
			result.append(decodeString(5, '\ub9a1', 105).intern() + stackTraceElements[i].toString()
					+ decodeString(1, '\0', 110).intern());
			int step = phase + 73;
			seed = step % 128;
		}
		return result.toString();
	}

	public static String getStacktraceString(Throwable exception) {
		StringBuffer result = new StringBuffer(500);

		StackTraceElement[] stackTraceElements = exception.getStackTrace();
		// A null message is appended as the text "null" by string concatenation.
		result.append(exception.getClass().getName() + decodeString(2, '\u0795', 111).intern()
				+ exception.getMessage() + decodeString(1, '\0', 110).intern());
		int next = phase + 61;
		seed = next % 128;

		for (int i = 0; i < stackTraceElements.length; i++) {
			result.append(decodeString(5, '\ub9a1', 105).intern() + stackTraceElements[i].toString()
					+ decodeString(1, '\0', 110).intern());
			int step = seed + 31;
			phase = step % 128;
		}

		return result.toString();
	}

	public static boolean isScreenOn(Context context) {
		try {
			// On API 20 and later, a system service is fetched by decoded name and treated as a
			// DisplayManager; earlier levels use PowerManager.isScreenOn.
			if (Build.VERSION.SDK_INT >= 20) {
				String test = decodeString(7, '\0', 113).intern();
				Object service;
				try {
					service = Class.forName(decodeString(23, '\0', 5).intern())
							.getMethod(decodeString(16, '\uf3f7', 120).intern(), String.class)
							.invoke(context, test);
				} catch (Throwable e) {
					Throwable cause = e.getCause();
					if (cause != null) {
						throw cause;
					}
					throw e;
				}
				// A service of another type fails this cast and the ClassCastException is rethrown
				// by the outer handler.
				Display[] displays = ((DisplayManager) service).getDisplays();
				boolean screenOn = false;
				// All displays are scanned; a single display in any state other than STATE_OFF
				// makes the result true.
				for (int i = 0; i < displays.length; i++) {
					int next = seed + 77;
					phase = next % 128;
					if (displays[i].getState() != Display.STATE_OFF) {
						screenOn = true;
					}
				}
				return screenOn;
			}
			String test = decodeString(5, '\0', 136).intern();
			Object service;
			try {
				service = Class.forName(decodeString(23, '\0', 5).intern())
						.getMethod(decodeString(16, '\uf3f7', 120).intern(), String.class)
						.invoke(context, test);
			} catch (Throwable e) {
				Throwable cause = e.getCause();
				if (cause != null) {
					throw cause;
				}
				throw e;
			}
			PowerManager pm = (PowerManager) service;
			// A null service yields false rather than an exception.
			if (null != pm) {
				int next = phase + 27;
				seed = next % 128;
				return pm.isScreenOn();
			}
			return false;
		} catch (Throwable undeclared) {
			throw sneakyRethrow(undeclared);
		}
	}

	/**
	 * Fast split function that avoids building regex and avoids empty strings
	 * (anywhere within the string).
	 */
	public static String[] fastSplit(String data, char delimeter) {
		// Example with ',' as delimiter: ",a,,b," counts 2 pieces and yields {"a", "b"}; "abc"
		// counts 1 through the trailing-text check; "" or ",," yields {""}.
		int lastDelim = -1;
		int stringCount = 0;
		boolean afterText = false;
		// first we need to iterate over the character array to
		// figure out how many elements are in the final array
		for (int i = 0; i < data.length(); i++) {
			if (data.charAt(i) != delimeter) {
				afterText = true;
			} else {
				// only count as a string if it's not a repeat
				// delimeter or first character
				if (afterText && i != 0 && i != lastDelim + 1) {
					stringCount++;
				}
				// set this for the next round
				lastDelim = i;
				afterText = false;
			}
		}
		// if the last entry isn't a delimeter, then
		// we have one more string to count
		if (lastDelim < data.length() - 1) {
			stringCount++;
		}

		// nothing but delimeters (or nothing at all): a single empty string
		if (stringCount == 0) {
			return new String[] { "" };
		}

		String[] results = new String[stringCount];

		// now we know how many strings to create when splitting
		// so we need to go back through the character buffer
		// and count up start-end combos
		int nextIndex = 0;
		int previousIndex = 0;
		for (int i = 0; i < stringCount; i++) {
			// check for first character being the delimeter and
			// moving forward until we get to the first valid character
			while (nextIndex < data.length()) {
				int next = seed + 67;
				phase = next % 128;
				// Skips leading and repeated delimiters so no empty piece is ever produced.
				if (data.charAt(nextIndex) == delimeter) {
					nextIndex++;
					continue;
				}
				int step = phase + 23;
				seed = step % 128;
				previousIndex = nextIndex;
				break;
			}
			// The piece ends at the next delimiter, or at the end of data when indexOf returns -1.
			nextIndex = data.indexOf(delimeter, previousIndex);
			// save this piece in our array
			if (nextIndex == -1) {
				results[i] = data.substring(previousIndex, data.length());
			} else {
				results[i] = data.substring(previousIndex, nextIndex);
				int next = seed + 117;
				phase = next % 128;
			}
			previousIndex = nextIndex + 1;
		}

		return results;

	}

	// decodes an obfuscated string stored in keyChars
	private static String decodeString(int size, char key, int offset) {
		// Each output char is keyChars[offset + i] XOR (i * keyMultiplier) XOR key; multiplication
		// binds first, and the char cast keeps only the low 16 bits, so for i = 0 it is just
		// keyChars[offset] XOR key.
		int next = phase + 3;
		seed = next % 128;
		char[] decoded = new char[size];
		int i = 0;
		while (true) {
			if (i >= size) {
				String result = new String(decoded);
				int after = seed + 63;
				phase = after % 128;
				if (after % 2 != 0) {
					return result;
				}
				try {
					int trap = 28 / 0;
					return result;
				} catch (Throwable e) {
					throw e;
				}
			}
			decoded[i] = (char) (int) (keyChars[offset + i] ^ i * keyMultiplier ^ key);
			i++;
			int step = phase + 47;
			seed = step % 128;
		}
	}

	/**
	 * Package-private; calling it again replaces the table and multiplier for every later decode.
	 */
	static void initStringKeys() {
		keyMultiplier = 46739159849608299L;
		keyChars = new char[] {};
	}

	// throws any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Returns Object's identity-based hashCode for this instance.
	 */
	private int superHashCode() {
		return super.hashCode();
	}

}
