/*
 * Declares a read-only view over keyed configuration values: typed scalar and string-list getters,
 * nested sections reached by key, the key set (raw or sorted) and a map form.
 */
package com.branevel;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

interface ConfigNode {

    boolean containsKey(String key);

    String getString(String key);

    List<String> getStringList(String key);

    Integer getInteger(String key);

    Long getLong(String key);

    Double getDouble(String key);

    Boolean getBoolean(String key);

    ConfigNode getSection(String key);

    List<ConfigNode> getSections(String key);

    Set<String> keySet();

    SortedSet<String> sortedKeys();

    Map asMap();
}
