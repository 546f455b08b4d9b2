/*
 * A serializable String-to-Object MapProvider that reports a version and accepts a ConfigManager
 * handler.
 */
package com.branevel;

import java.io.Serializable;

interface VersionedStore extends MapProvider<String, Object>, Serializable {

    public int getVersion();

    public void setHandler(ConfigManager newHandler);
}
