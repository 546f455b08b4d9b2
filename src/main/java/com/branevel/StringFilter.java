package com.branevel;

/**
 * PredicateMatcher fixed to String predicates, passed unchanged to the superclass.
 */
final class StringFilter extends PredicateMatcher {
    StringFilter(FilterPredicate<String> filterPredicate) {
        super(filterPredicate);
    }
}
