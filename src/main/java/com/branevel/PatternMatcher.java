/*
 * Checks each char once, tracking whether a dot-separated part is beginning.
 */
package com.branevel;

/** Accepts Java-style package names: dot-separated identifiers. */
final class PatternMatcher implements Filter<String> {
    @Override
    public boolean accepts(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        boolean partStart = true;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Dots close only non-empty parts, so "a..b" and ".a" fail.
            if (c == '.' && !partStart) {
                partStart = true;
            } else if (partStart ? Character.isJavaIdentifierStart(c) : Character.isJavaIdentifierPart(c)) {
                partStart = false;
            } else {
                return false;
            }
        }
        // A trailing dot leaves partStart true, so "a.b." fails.
        return !partStart;
    }
}
