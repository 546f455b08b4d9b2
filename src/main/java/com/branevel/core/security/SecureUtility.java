package com.branevel.core.security;

import android.util.Base64;

import com.branevel.core.Exceptions.SecureUtilityException;
import com.branevel.core.log.ILogger;
import com.branevel.core.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * This class provides utilities related to security.
 *
 */
public class SecureUtility implements ISecureUtility {

    public enum DigestAlgorithm {
        MD5, SHA1, SHA256
    }

    private static final String CHARSET = "UTF-8";
    private static final String SECRET_KEY_HASH_TRANSFORMATION = "SHA-256";
    // Changing either of the following two constants makes previously encrypted data undecryptable
    private static final String IV_SPEC_KEY = "fldsqpamzvjifudslfjdsaofshaufihadsf";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final ILogger logger = new Logger();
    private final IvParameterSpec ivSpec;
    private final SecretKeySpec secretKey;

    public SecureUtility(String aKey) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            ivSpec = getIv(cipher);
            secretKey = getSecretKey(aKey);
        } catch (GeneralSecurityException e) {
            throw new SecureUtilityException(e);
        } catch (UnsupportedEncodingException e) {
            throw new SecureUtilityException(e);
        }
    }

    /**********************************************************************************************************************************************************************************************
     * Key and IV creation
     *********************************************************************************************************************************************************************************************/

    /**
     * Get the IV specification to be used when encrypting/decrypting with the given cipher algorithm.
     * 
     * @param cipher The specific Cipher object to be created.
     * @return The IV specification to use.
     */
    protected IvParameterSpec getIv(Cipher cipher) {
        byte[] ivfk = new byte[cipher.getBlockSize()];
        System.arraycopy(IV_SPEC_KEY.getBytes(), 0, ivfk, 0, cipher.getBlockSize());
        return new IvParameterSpec(ivfk);
    }

    /**
     * Get the Secret Key to be used when encrypting/decrypting with the given cipher algorithm.
     * 
     * @param aKey The key to be used for creating the returning secret key spec.
     * @return The Secret Key to use.
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    protected SecretKeySpec getSecretKey(String aKey) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] key = createKeyBytes(aKey);
        return new SecretKeySpec(key, TRANSFORMATION);
    }

    /**
     * Get key bytes from a given string.
     * 
     * @param seed The string to be used as a seed for creating the key bytes.
     * @return A byte array representing the key.
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    protected byte[] createKeyBytes(String seed) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        final MessageDigest md = MessageDigest.getInstance(SECRET_KEY_HASH_TRANSFORMATION);
        md.reset();
        return md.digest(seed.getBytes("UTF-8"));
    }

    /**********************************************************************************************************************************************************************************************
     * Encryption & decryption
     *********************************************************************************************************************************************************************************************/
    @Override
    public String encrypt(String originalString) {
        byte[] data = null;
        try {
            data = encrypt(originalString.getBytes(CHARSET));
        } catch (UnsupportedEncodingException e) {
            throw new SecureUtilityException(e);
        }

        String encrypted = Base64.encodeToString(data, Base64.NO_WRAP);
        logger.d("encrypt() - encrypted value:%s", encrypted);
        return encrypted;
    }

    @Override
    public String decrypt(String originalString) {
        byte[] data = Base64.decode(originalString, Base64.NO_WRAP);

        try {
            byte[] decrypted = decrypt(data);
            return new String(decrypted, CHARSET);
        } catch (UnsupportedEncodingException e) {

            throw new SecureUtilityException(e);
        } catch (NullPointerException e) {

            throw new SecureUtilityException(e);
        }
    }

    @Override
    public byte[] encrypt(byte[] data) {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            return convert(cipher, data);

        } catch (NullPointerException e) {
            throw new SecureUtilityException(e);
        } catch (NoSuchPaddingException e) {
            throw new SecureUtilityException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new SecureUtilityException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new SecureUtilityException(e);
        } catch (InvalidKeyException e) {
            throw new SecureUtilityException(e);
        }
    }

    @Override
    public byte[] decrypt(byte[] data) {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            return convert(cipher, data);
        } catch (NullPointerException e) {
            throw new SecureUtilityException(e);
        } catch (NoSuchPaddingException e) {
            throw new SecureUtilityException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new SecureUtilityException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new SecureUtilityException(e);
        } catch (InvalidKeyException e) {
            throw new SecureUtilityException(e);
        }
    }

    private static byte[] convert(Cipher cipher, byte[] data) {
        try {
            return cipher.doFinal(data);
        } catch (Exception e) {
            if (data != null)
                logger.w("convert() - error with Processes the bytes in input buffer. size:%s", String.valueOf(data.length)); // could be sensitive data, don't print out it's content
            throw new SecureUtilityException(e);
        }
    }

    /**********************************************************************************************************************************************************************************************
     * SSL Support
     *********************************************************************************************************************************************************************************************/

    /**
     * Returns an SSL Socket Factory.
     * 
     * @param base64Keystore The keystore to use for TLS authentication.
     * @param keystorePassword The keystore password.
     * @return A class implementing the SSLSocketFactory interface.
     * @throws IOException
     * @throws KeyManagementException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     */
    public static SSLSocketFactory sslSocketFactory(String base64Keystore, final char[] keystorePassword) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException {
        // We initialize the KeyStore of trusted certificates
        KeyStore trustStore = KeyStore.getInstance("BKS");
        byte[] keyStore = Base64.decode(base64Keystore, Base64.DEFAULT);
        InputStream fileInputStream = new ByteArrayInputStream(keyStore);
        try {
            trustStore.load(fileInputStream, keystorePassword);
        } finally {
            fileInputStream.close();
        }

        // We initialize the TrustManagerFactory
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        // We initialize the SSLContext using TLS
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

        return sslContext.getSocketFactory();
    }

    /**********************************************************************************************************************************************************************************************
     * Helper methods
     *********************************************************************************************************************************************************************************************/

    /**
     * Hashes a string using MD5 algorithm, returns string in HEX representation.
     * 
     * @param input The string to hash.
     * @return The input string hashed, in HEX representation.
     */
    public static String md5(String input) {
        return bytesToHexString(hashStringUsingAlgorithm(input, DigestAlgorithm.MD5));
    }

    /**
     * Hashes a string using SHA-1 algorithm, returns string in HEX representation.
     *
     * @param input The string to hash.
     * @return The input string hashed, in HEX representation.
     */
    public static String sha1(String input) {
        return bytesToHexString(hashStringUsingAlgorithm(input, DigestAlgorithm.SHA1));
    }

    /**
     * Hashes a string using SHA-256 algorithm, returns string in HEX representation.
     *
     * @param input The string to hash.
     * @return The input string hashed, in HEX representation.
     */
    public static String sha256(String input) {
        return bytesToHexString(hashStringUsingAlgorithm(input, DigestAlgorithm.SHA256));
    }

    /**
     * Get a bytes array and convert it to its hexadecimal representation in String format.
     *
     * @param bytes The bytes array to be converted.
     * @return A String object representing the bytes in a lowercase hexadecimal format.
     */
    public static String bytesToHexString(final byte[] bytes) {
        StringBuilder binaryStringBuilder = new StringBuilder();
        int len = bytes.length;
        for (int i = 0; i < len; ++i) {
            String unit = Integer.toHexString(bytes[i] & 0xFF); // the & 0xFF will make sure there are no negative numbers. (i.e. 0xFFFFFFCA)
            while (unit.length() < 2)
                unit = "0" + unit;
            binaryStringBuilder.append(unit);
        }

        return binaryStringBuilder.toString().toLowerCase();
    }

    /**
     * Hashes String data using one of the supported algorithms.
     *
     * @param input
     *            The data to hash.
     * @param algorithm
     *            An hashing algorithm to use.
     * @return The input string hashed, in byte array.
     */
    public static byte[] hashStringUsingAlgorithm(final String input, final DigestAlgorithm algorithm) {
        try {
            byte[] result = null;
            result = input.getBytes("UTF-8");
            return hashBytesUsingAlgorithm(result, algorithm);
        } catch (final UnsupportedEncodingException e) {
            throw new SecureUtilityException(e);
        }
    }

    /**
     * Hashes byte array data using one of the supported algorithms.
     *
     * @param input
     *            The data to hash.
     * @param algorithm
     *            An hashing algorithm to use.
     * @return The input string hashed, in byte array.
     */
    public static byte[] hashBytesUsingAlgorithm(final byte[] input, final DigestAlgorithm algorithm) {
        String name = null;
        switch (algorithm) {
            case MD5: {
                name = "MD5";
                break;
            }
            case SHA1: {
                name = "SHA-1";
                break;
            }
            case SHA256: {
                name = "SHA-256";
                break;
            }
        }

        if (name == null) {
            throw new SecureUtilityException("Unknown Digest Algorithm");
        }

        try {
            final MessageDigest digest = MessageDigest.getInstance(name);
            digest.update(input);
            return digest.digest();
        } catch (final NoSuchAlgorithmException e) {
            throw new SecureUtilityException(e);
        }
    }
}
