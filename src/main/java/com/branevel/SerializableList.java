/*
 * Joins MapProvider, List and Serializable into one raw-typed interface type.
 */
package com.branevel;

import java.io.Serializable;
import java.util.List;

interface SerializableList extends MapProvider, Serializable, List {
}
