/*
 * Wraps one string predicate so that subclasses match texts by delegating to it.
 */
package com.branevel;

/** Matches a text with its predicate. */
abstract class PredicateMatcher {
    private final FilterPredicate<String> predicate;

    PredicateMatcher(FilterPredicate<String> predicate) {
        this.predicate = predicate;
    }

    final boolean match(String value) {
        return predicate.test(value);
    }
}
