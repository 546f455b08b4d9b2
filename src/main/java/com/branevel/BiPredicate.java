/*
 * Tests a pair of objects together and answers true or false.
 */
package com.branevel;

interface BiPredicate {
    boolean test(Object first, Object second);
}
