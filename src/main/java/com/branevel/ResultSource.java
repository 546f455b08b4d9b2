package com.branevel;

/** Source that exposes a name and builds a result from a config node. */
interface ResultSource {
    String fetchName();

    PackageSpec createResult(ConfigNode config);
}
