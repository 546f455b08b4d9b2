package com.branevel;

final class DualStringPredicate implements BiPredicate {

    private static long decodeKey = -8100799832597164897L;

    private FilterPredicate<String> firstFilter = null;
    private FilterPredicate<String> secondFilter = null;

    @Override
    public final boolean test(Object object, Object object2) {
        boolean bl2;
        String string = (String)object;
        String string2 = (String)object2;
        if (this.firstFilter.test(string)) {
            if (this.secondFilter.test(string2) == true) {
                bl2 = true;
            } else {
                bl2 = false;
            }
        } else {
            bl2 = false;
        }
        return bl2;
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
        boolean bl2;
        if (this.firstFilter.test(verticalName)) {
            if (this.secondFilter.test(horizontalName)) {
                bl2 = true;
            } else {
                bl2 = false;
            }
        } else {
            bl2 = false;
        }
        return bl2;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(decode("").intern()).append(this.firstFilter).append(decode("").intern());
        stringBuilder.append(this.secondFilter);
        return stringBuilder.toString();
    }

    /**
     * Decodes a string whose first character is the key for the remaining ones.
     */
    private static String decode(String encoded) {
        char[] compliance = encoded != null ? encoded.toCharArray() : null;
        char c2 = compliance[0];
        char[] c3 = new char[compliance.length - 1];
        int n3 = 1;
        while (n3 < compliance.length) {
            c3[n3 - 1] = (char)(compliance[n3] ^ n3 * c2 ^ decodeKey);
            ++n3;
        }
        return new String(c3);
    }

}
