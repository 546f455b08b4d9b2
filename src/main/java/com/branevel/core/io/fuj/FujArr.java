package com.branevel.core.io.fuj;

import org.json.JSONArray;

/**
 * A JSON array.
 */
public class FujArr extends JSONArray {
}
