/*
 * Encrypts and decrypts values, both as strings and as byte arrays.
 */
package com.branevel.core.security;

public interface ISecureUtility {
    String encrypt(String value);

    String decrypt(String value);

    byte[] encrypt(byte[] data);

    byte[] decrypt(byte[] data);
}
