/*
 * A PredicateMatcher that adds nothing beyond the given string predicate.
 */
package com.branevel;

final class TextLookup extends PredicateMatcher {
    TextLookup(FilterPredicate<String> predicate) {
        super(predicate);
    }
}
