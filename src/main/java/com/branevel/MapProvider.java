package com.branevel;

import java.util.Map;

/** Gives its content as a map, the form reports are built from. */
interface MapProvider<K, V> {
    Map<K, V> asMap();
}
