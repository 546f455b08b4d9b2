package com.branevel;

interface ResultResolver {

    /**
     * Resolves a key-value pair from the given text.
     */
    KeyValuePair resolve(String responseText, String publicKey);

}
