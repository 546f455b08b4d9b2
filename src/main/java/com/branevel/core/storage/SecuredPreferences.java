package com.branevel.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.Exceptions.SecurePreferencesException;
import com.branevel.core.log.Logger;
import com.branevel.core.security.ISecureUtility;
import com.branevel.core.security.SecureUtility;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * It's a storage utility that encrypts and decrypts all of the values saved
 * into the store.
 */
public class SecuredPreferences implements ISharedPreferences {

    /**
     * Character table that decodeString slices; it is filled once by initStrings from the static
     * block.
     */
    private static char[] encodedChars;
    /**
     * Long key mixed into every decoded character, multiplied by the character's index.
     */
    private static long decodeKey;

    static {
        // Runs before any instance exists, so decodeString always sees a populated table and key.
        initStrings();
    }

    private static final Logger GlobalLoger = new Logger();
    private final ISecureUtility secureUtility;
    private final boolean encryptKeys;
    private final SharedPreferences mPreferences;
    /**
     * Editor shared by all put*Value calls; it is null when nothing is queued and is reset to null
     * after every flush.
     */
    private SharedPreferences.Editor pendingEditor;
    /**
     * Opens the named preference file in MODE_PRIVATE and rejects a null context, utility or name
     * with a SecurePreferencesException.
     */
    public SecuredPreferences(Context context, String preferenceName, ISecureUtility secureUtility, boolean encryptKeys) {
        if (context == null || secureUtility == null || preferenceName == null) {
            throw new SecurePreferencesException(decodeString(14, '\ufcd8', 0).intern());
        }
        this.mPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.secureUtility = secureUtility;
        this.encryptKeys = encryptKeys;
    }

    /**
     * Uses an already opened preferences object as is; unlike the other constructor it performs no
     * null checks.
     */
    public SecuredPreferences(SharedPreferences preferences, SecureUtility secureUtility, boolean encryptKeys) {
        this.mPreferences = preferences;
        this.secureUtility = secureUtility;
        this.encryptKeys = encryptKeys;
    }

    @Override
    public void applyValue(final String key, Object value) {
        decodeString(38, '\0', 14).intern();
        if(value == null){
            throw new NullPointerException(decodeString(22, '\ub9f3', 52).intern());
        }else{
            // Only these five boxed types are accepted, so a Float, Short or Character fails here
            // even though String.valueOf could format it.
            if (!(value instanceof Integer || value instanceof Long || value instanceof Double || value instanceof Boolean || value instanceof String)){
                throw new IllegalArgumentException(decodeString(18, '\uf1fa', 74).intern());
            }
        }
        final String valueToEncrypt = String.valueOf(value);
        // The value is stored as encrypted text, for example Integer 42 becomes the encryption of
        // "42", and the getters reverse this by decrypting and parsing.
        final String encryptedValue = this.secureUtility.encrypt(valueToEncrypt);

        final SharedPreferences.Editor editor = this.mPreferences.edit();

        // Lookups find this entry again only if encrypt returns the same output for the same key
        // each time it is called.
        String keyToPut = encryptKeys ? this.secureUtility.encrypt(key) : key;
        // Uses apply, so the in-memory map changes at once while the disk write happens
        // asynchronously; commit* methods write synchronously instead.
        editor.putString(keyToPut, encryptedValue).apply();
    }

    @Override
    public void commitString(final String key, final String value) {
        decodeString(31, '\uc7bc', 92).intern();
        if (value == null) {
            throw new NullPointerException(decodeString(22, '\ub9f3', 52).intern());
        }

        String keyToStore = key;
        if (this.encryptKeys) {
            keyToStore = this.secureUtility.encrypt(key);
        }

        // Key mapping happens here, but value encryption happens inside putAndCommit, so the value
        // must be passed through as plain text.
        this.putAndCommit(keyToStore, value);
    }

    @Override
    public void commitInt(final String key, final Integer value) {
        decodeString(37, '\uea55', 123).intern();
        if (value == null) {
            throw new NullPointerException(decodeString(22, '\ub9f3', 52).intern());
        }

        String keyToStore = key;
        if (this.encryptKeys) {
            keyToStore = this.secureUtility.encrypt(key);
        }

        putAndCommit(keyToStore, String.valueOf(value));
    }

    @Override
    public void commitBoolean(final String key, final Boolean value) {

        decodeString(41, '\0', 160).intern();
        if (value == null) {
            throw new NullPointerException(decodeString(22, '\ub9f3', 52).intern());
        }

        String keyToStore = key;
        if (this.encryptKeys) {
            keyToStore = this.secureUtility.encrypt(key);
        }

        putAndCommit(keyToStore, String.valueOf(value));
    }

    @Override
    public void commitLong(String key, Long value) {

        decodeString(38, '\u4b07', 201).intern();
        if (value == null) {
            throw new NullPointerException(decodeString(22, '\ub9f3', 52).intern());
        }

        String keyToStore = key;
        if (this.encryptKeys) {
            keyToStore = this.secureUtility.encrypt(key);
        }

        putAndCommit(keyToStore, String.valueOf(value));
    }

    @Override
    public void commitDouble(String key, Double value) {

        decodeString(40, '\u3428', 239).intern();
        if (value == null) {
            throw new NullPointerException(decodeString(22, '\ub9f3', 52).intern());
        }

        String keyToStore = key;
        if (this.encryptKeys) {
            keyToStore = this.secureUtility.encrypt(key);
        }

        putAndCommit(keyToStore, String.valueOf(value));
    }

    /**
     * Answers against the stored (possibly encrypted) key, so a key written while encryptKeys was
     * false is not found by an instance with encryptKeys true, and the reverse also holds.
     */
    @Override
    public boolean containsKey(String key) {

        boolean result = false;

        if (!this.encryptKeys) {
            result = this.mPreferences.contains(key);
        } else {
            final String encryptedKey = this.secureUtility.encrypt(key);
            result = this.mPreferences.contains(encryptedKey);
        }
        return result;
    }

    /**
     * Removes synchronously through its own editor, independent of any entries still queued in
     * pendingEditor.
     */
    @Override
    public void removeValue(String key) {
        final SharedPreferences.Editor editor = this.mPreferences.edit();
        String keyToRemove = key;
        if (this.encryptKeys) {
            keyToRemove = this.secureUtility.encrypt(keyToRemove);
        }
        editor.remove(keyToRemove).commit();
    }

    /**
     * Returns defValue when the key is absent or decryption throws anything other than
     * SecurePreferencesException or NullPointerException; those two are reported and rethrown.
     */
    @Override
    public String getString(String key, String defValue) {
        decodeString(37, '\0', 279).intern();

        String result = defValue;
        String keyToStore = key;
        if (encryptKeys) {
            keyToStore = this.secureUtility.encrypt(key);
        }
        if (this.mPreferences.contains(keyToStore)) {
            // Since contains was just true, defValue here only matters if the entry vanished
            // between the two calls.
            final String value = this.mPreferences.getString(keyToStore, defValue);
            try {
                result = this.secureUtility.decrypt(value);
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(27, '\uf325', 316).intern();
                throw e;
            } catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(27, '\uf325', 316).intern();
                throw e;
            } catch (Throwable e) {
                // Any other failure is reported and swallowed, leaving result at defValue.
                CaughtExceptionManager.handleException(e);
                decodeString(27, '\uf325', 316).intern();
            }
        }
        return result;
    }

    /**
     * Same flow as getString plus Integer.valueOf, so decrypted text such as "4.5" raises
     * NumberFormatException, lands in the Throwable branch and yields defValue.
     */
    @Override
    public Integer getInt(String key, Integer defValue) {
        decodeString(34, '\0', 343).intern();

        Integer result = defValue;
        String keyToStore = key;
        if (encryptKeys) {
            keyToStore = this.secureUtility.encrypt(key);
        }
        if (this.mPreferences.contains(keyToStore)) {
            // String.valueOf of a null default yields the text "null", which is only used if the
            // entry vanished after the contains check.
            final String value = this.mPreferences.getString(keyToStore, String.valueOf(defValue));
            try {
                result = Integer.valueOf(this.secureUtility.decrypt(value));
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(24, '\0', 377).intern();
                throw e;
            } catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(24, '\0', 377).intern();
                throw e;
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decodeString(24, '\0', 377).intern();
            }
        }
        return result;
    }

    @Override
    public Boolean getBoolean(String key, Boolean defValue) {

        decodeString(38, '\0', 401).intern();

        Boolean result = defValue;
        String keyToStore = key;
        if (encryptKeys) {
            keyToStore = this.secureUtility.encrypt(key);
        }
        if (this.mPreferences.contains(keyToStore)) {
            final String value = this.mPreferences.getString(keyToStore, String.valueOf(defValue));
            try {
                // Boolean.valueOf never throws: "true" in any letter case gives TRUE and every
                // other text, even "yes", gives FALSE, so bad data does not fall back to defValue.
                result = Boolean.valueOf(this.secureUtility.decrypt(value));
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(28, '\u6a31', 439).intern();
                throw e;
            } catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(28, '\u6a31', 439).intern();
                throw e;
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decodeString(28, '\u6a31', 439).intern();
            }
        }
        return result;
    }

    @Override
    public Long getLong(String key, Long defValue) {

        decodeString(35, '\u1cc3', 467).intern();

        Long result = defValue;
        String keyToStore = key;
        if (encryptKeys) {
            keyToStore = this.secureUtility.encrypt(key);
        }
        if (this.mPreferences.contains(keyToStore)) {
            final String value = this.mPreferences.getString(keyToStore, String.valueOf(defValue));
            try {
                // Long.valueOf rejects decimals and values outside the long range, for example
                // "1.0", and those cases return defValue.
                result = Long.valueOf(this.secureUtility.decrypt(value));
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(25, '\0', 502).intern();
                throw e;
            } catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(25, '\0', 502).intern();
                throw e;
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decodeString(25, '\0', 502).intern();
            }
        }
        return result;
    }

    @Override
    public Double getDouble(String key, Double defValue) {

        decodeString(37, '\u7321', 527).intern();

        Double result = defValue;
        String keyToStore = key;
        if (encryptKeys) {
            keyToStore = this.secureUtility.encrypt(key);
        }
        if (this.mPreferences.contains(keyToStore)) {
            final String value = this.mPreferences.getString(keyToStore, String.valueOf(defValue));
            try {
                result = Double.valueOf(this.secureUtility.decrypt(value));
            } catch (Throwable e) {
                // Unlike the other getters, one catch covers every Throwable, so even a
                // SecurePreferencesException from decrypt is swallowed and defValue returned.
                CaughtExceptionManager.handleException(e);
                decodeString(27, '\0', 564).intern();
            }
        }
        return result;
    }

    @Override
    public void clear() {
        decodeString(68, '\0', 591).intern();
        // Commits a clear of the whole file, including entries not written by this class;
        // pendingEditor is left alone, so queued puts still land on the next flush.
        this.mPreferences.edit().clear().commit();
    }

    /**
     * Encrypts the value only; the caller must already have mapped the key, and each call commits
     * synchronously through a fresh editor.
     */
    private void putAndCommit(String key, String value) {
        final String encryptedValue = this.secureUtility.encrypt(value);
        // store the data
        this.mPreferences.edit().putString(key, encryptedValue)
                .commit();
    }

    @Override
    public void commitAllValues() {
        // With nothing queued an empty editor is created, so the commit writes no changes.
        if (pendingEditor == null) {
            pendingEditor = this.mPreferences.edit();
        }
        pendingEditor.commit();
        // Dropping the editor makes the next put*Value start a fresh batch instead of reusing the
        // committed one.
        pendingEditor = null;
    }

    /**
     * Same as commitAllValues but uses apply, so the batch reaches memory at once and disk
     * asynchronously.
     */
    @Override
    public void applyAllValues() {
        if (pendingEditor == null) {
            pendingEditor = this.mPreferences.edit();
        }
        pendingEditor.apply();
        pendingEditor = null;
    }

    /**
     * Encrypts the value and adds it to the shared batch without writing; nothing persists until
     * commitAllValues or applyAllValues runs.
     */
    private void queueEncryptedString(String key, final String value) {
        String encryptedValue = secureUtility.encrypt(value);
        // Created lazily on the first queued entry of a batch.
        if (pendingEditor == null) {
            pendingEditor = this.mPreferences.edit();
        }

        // store the data
        pendingEditor.putString(key, encryptedValue);
    }

    @Override
    public void putStringValue(final String key, final String value) {
        decodeString(42, '\uf698', 659).intern();
        if (value == null) {
            throw new NullPointerException(decodeString(22, '\ub9f3', 52).intern());
        }

        String keyToStore = key;
        if (this.encryptKeys) {
            keyToStore = this.secureUtility.encrypt(key);
        }
        // Like commitString, only the key is mapped here; queueEncryptedString encrypts the value.
        queueEncryptedString(keyToStore, String.valueOf(value));
    }

    @Override
    public void putIntValue(final String key, final Integer value) {
        decodeString(39, '\uaec3', 701).intern();
        if (value == null) {
            throw new NullPointerException(decodeString(22, '\ub9f3', 52).intern());
        }
        String keyToStore = key;
        if (this.encryptKeys) {
            keyToStore = this.secureUtility.encrypt(key);
        }
        queueEncryptedString(keyToStore, String.valueOf(value));
    }

    @Override
    public void putBooleanValue(String key, Boolean value) {
        decodeString(43, '\u4a1e', 740).intern();
        if (value == null) {
            throw new NullPointerException(decodeString(22, '\ub9f3', 52).intern());
        }
        String keyToStore = key;
        if (this.encryptKeys) {
            keyToStore = this.secureUtility.encrypt(key);
        }
        queueEncryptedString(keyToStore, String.valueOf(value));
    }

    @Override
    public void putLongValue(String key, Long value) {
        decodeString(40, '\0', 783).intern();
        if (value == null) {
            throw new NullPointerException(decodeString(22, '\ub9f3', 52).intern());
        }
        String keyToStore = key;
        if (this.encryptKeys) {
            keyToStore = this.secureUtility.encrypt(key);
        }
        queueEncryptedString(keyToStore, String.valueOf(value));
    }

    @Override
    public void putDoubleValue(String key, Double value) {

        decodeString(42, '\0', 823).intern();
        if (value == null) {
            throw new NullPointerException(decodeString(22, '\ub9f3', 52).intern());
        }
        String keyToStore = key;
        if (this.encryptKeys) {
            keyToStore = this.secureUtility.encrypt(key);
        }
        queueEncryptedString(keyToStore, String.valueOf(value));
    }

    // Decodes a string stored in the shared character table.
    private static String decodeString(int length, char mask, int offset) {
        // Reads length characters starting at offset; the calls here use back-to-back slices, for
        // example 14 at 0, then 38 at 14, then 22 at 52, and the last one, 42 at 823, ends exactly
        // at the table size 865.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // The long product i * decodeKey is XORed with the table character and the mask, then
            // the cast keeps its low 16 bits; at i = 0 the key term is zero, so the first
            // character is just the table entry XORed with mask.
            chars[i] = (char) (encodedChars[offset + i] ^ i * decodeKey ^ mask);
        }
        return new String(chars);
    }

    /**
     * Sets decodeKey and fills encodedChars; called only from the static initializer.
     */
    static void initStrings() {
        try {
            decodeKey = -5522389494587048077L;
            char[] chars = new char[865];
            // The byte string is read as big-endian UTF-16 through a CharBuffer view, two bytes
            // per char, so 865 chars need 1730 bytes.
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 865);
            encodedChars = chars;
        } catch (UnsupportedEncodingException e) {
            // ISO-8859-1 is a charset every Java platform must support, so this branch turns a
            // checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

}
