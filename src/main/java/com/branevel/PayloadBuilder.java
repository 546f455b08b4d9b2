package com.branevel;

import android.text.TextUtils;

import com.branevel.core.io.ObjRequestItem;

import java.util.ArrayList;
import java.util.List;

/** Joins the data of stored requests to one URL into one upload, a JSON array of at most 1 MB. */
final class PayloadBuilder {
    private static final int MAX_CHARS = 1024 * 1024;
    private final List<String> items = new ArrayList<>();
    private final List<String> keys = new ArrayList<>();
    private String url;
    private int size;

    final boolean isEmpty() {
        return items.isEmpty();
    }

    final String getUrl() {
        return url;
    }

    final boolean isSameUrl(ObjRequestItem item) {
        return url == null || url.equals(item.getUrl());
    }

    /** Adds the item's data; false when it would make the upload too big. */
    final boolean addItem(ObjRequestItem item, String key) {
        String data = item.getData();
        if (size + data.length() > MAX_CHARS) {
            return false;
        }
        url = item.getUrl();
        items.add(data);
        keys.add(key);
        size += data.length();
        return true;
    }

    final Iterable<String> getSeenKeys() {
        return keys;
    }

    final String build() {
        return '[' + TextUtils.join(",", items) + ']';
    }
}
