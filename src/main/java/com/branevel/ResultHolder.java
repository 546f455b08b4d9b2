package com.branevel;

/** What a session collects its results into. */
interface ResultHolder {
}
