package com.branevel.core.io.fuj;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * A JSON object.
 */
public class Fuj extends JSONObject {
    public Fuj() {
    }

    public Fuj(String json) throws FujException {
        try {
            JSONObject parsed = new JSONObject(json);
            for (Iterator<String> keys = parsed.keys(); keys.hasNext(); ) {
                String key = keys.next();
                put(key, parsed.get(key));
            }
        } catch (JSONException e) {
            throw new FujException(e);
        }
    }

    /** Puts the value under the key (a null value removes it). */
    public Fuj p(String key, Object value) {
        try {
            put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
