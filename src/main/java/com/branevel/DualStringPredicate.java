/*
 * Tests a pair of strings by asking one string filter about the first string and a second filter
 * about the second string; the pair passes only if both filters accept. The test method takes
 * untyped arguments and casts them, while matches takes strings directly, and both use the same
 * logic. The second filter is never consulted when the first one rejects.
 */
package com.branevel;

final class DualStringPredicate implements BiPredicate {

    private static long decodeKey = -8100799832597164897L;

    private FilterPredicate<String> firstFilter = null;
    private FilterPredicate<String> secondFilter = null;

    @Override
    public final boolean test(Object vertical, Object horizontal) {
        boolean result;
        String verticalName = (String)vertical;
        String horizontalName = (String)horizontal;
        // Both arguments must be strings or the casts above throw ClassCastException; the filters
        // must not be null or this call throws NullPointerException.
        if (this.firstFilter.test(verticalName)) {
            if (this.secondFilter.test(horizontalName) == true) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Does an "and" of the given filters.
     * @param firstFilter the first filter predicate.
     * @param secondFilter the second filter predicate.
     */
    DualStringPredicate(FilterPredicate<String> firstFilter,
                        FilterPredicate<String> secondFilter) {
        this.firstFilter = firstFilter;
        this.secondFilter = secondFilter;
    }

    public final boolean matches(String verticalName, String horizontalName) {
        boolean result;
        if (this.firstFilter.test(verticalName)) {
            if (this.secondFilter.test(horizontalName)) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // The filter text is placed between fixed labels produced by decode, so the output depends
        // on each filter's own toString.
        stringBuilder.append(decode("").intern()).append(this.firstFilter).append(decode("").intern());
        stringBuilder.append(this.secondFilter);
        return stringBuilder.toString();
    }

    /**
     * Decodes a string whose first character is the key for the remaining ones.
     */
    private static String decode(String encoded) {
        // The first character is the per-string key; each later character at index i is XORed with
        // i times that key and with the low 16 bits of decodeKey.
        char[] encodedChars = encoded != null ? encoded.toCharArray() : null;
        char key = encodedChars[0];
        char[] decoded = new char[encodedChars.length - 1];
        int i = 1;
        while (i < encodedChars.length) {
            decoded[i - 1] = (char)(encodedChars[i] ^ i * key ^ decodeKey);
            ++i;
        }
        return new String(decoded);
    }

}
