/*
 * Keeps ordered lists of string handlers, key/value matchers and text lookups, and answers each
 * lookup by scanning its list in insertion order and returning the first element that accepts the
 * input, or null when none does. Blocking combines an exact key set with predicate filters over
 * key/value pairs, and a separate predicate list screens plain strings.
 */
package com.branevel;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

final class RuleRegistry {
	private List<StringFilter> handlers = new LinkedList<>();
	private List<ListOrderChecker> matchers = new LinkedList<>();
	private List<TextLookup> entries = new LinkedList<>();
	private Set<String> blockedKeys = new HashSet<>();
	private List<FilterPredicate<KeyValuePair>> keyFilters = new LinkedList<>();
	private List<FilterPredicate<String>> stringFilters = new LinkedList<>();

	final void addHandler(StringFilter handler) {
		handlers.add(handler);
	}

	final void addMatcher(ListOrderChecker matcher) {
		matchers.add(matcher);
	}

	final void addEntry(TextLookup entry) {
		entries.add(entry);
	}

	final StringFilter findHandler(String value) {
		return findFirstMatch(value, handlers);
	}

	/**
	 * Unlike the other lookups, this hands both the key and the value of the pair to each matcher.
	 */
	final ListOrderChecker findMatcher(KeyValuePair kv) {
		for (ListOrderChecker m : matchers) {
			if (m.resolveEntry(kv.key, kv.value)) {
				return m;
			}
		}
		return null;
	}

	final TextLookup findEntry(String value) {
		return findFirstMatch(value, entries);
	}

	/**
	 * A key found in the set short-circuits before any filter runs; with an empty set and no
	 * filters the result is false.
	 */
	final boolean isBlocked(KeyValuePair kv) {
		if (blockedKeys.contains(kv.key)) {
			return true;
		}
		for (FilterPredicate<KeyValuePair> filter : keyFilters) {
			if (filter.test(kv)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true on the first accepting filter, and false when no string filters are registered.
	 */
	final boolean matchesStringFilter(String value) {
		for (FilterPredicate<String> filter : stringFilters) {
			if (filter.test(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shared by the handler and entry lookups, so both element types must provide match; an empty
	 * list yields null.
	 */
	private static <T extends PredicateMatcher> T findFirstMatch(String value, List<T> list) {
		for (T item : list) {
			if (item.match(value)) {
				return item;
			}
		}
		return null;
	}
}
