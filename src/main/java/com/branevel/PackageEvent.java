package com.branevel;

/** An event about a package, kept by {@link RecordList}. */
interface PackageEvent extends MapProvider<String, Object> {
}
