/*
 * SecuredFile keeps a path and an ISecureUtility built from the caller's key, and opens a fresh
 * File from that path on every call. read and readBytes load the whole file and return it after
 * decrypt. Both save methods encrypt first and then overwrite the file. IOExceptions in read,
 * readBytes and the String save go to CaughtExceptionManager, and the reads then return null. The
 * byte save rethrows its IOException unchecked through sneakyThrow, and the static block sets the
 * key fields when the class loads.
 */
package com.branevel.core.io;

import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.log.Logger;
import com.branevel.core.security.ISecureUtility;
import com.branevel.core.security.SecureUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Encrypted file wrapper over a regular file.
 */
public class SecuredFile implements IFile {
    /**
     * Set once in the constructor and never null, because the constructor rejects null before
     * assigning it.
     */
    private final String path;
    /**
     * Built once per instance from the constructor key, which is passed on without any check here.
     */
    private ISecureUtility secureUtility;

    /**
     * @param pathname path of the backing file, must not be null
     */
    public SecuredFile(String pathname, String key) {
        if (pathname == null) {
            throw new NullPointerException(xorDecode(43, (char) 0, 0).intern());
        }
        path = pathname;
        secureUtility = new SecureUtility(key);
    }

    @Override
    public String filePath() {
        return path;
    }

    @Override
    public String read() {
        FileInputStream fis = null;
        BufferedReader reader = null;

        File file = new File(path);

        // at least one char, so that an empty file still reaches end of stream
        char[] chars = new char[Math.max(1, (int) file.length())];
        xorDecode(17, (char) 0, 43).intern();

        try {
            fis = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(fis));

            StringWriter writer = new StringWriter();

            // chars is only a chunk buffer, so the loop keeps appending until read returns -1 even
            // if the file grew after its length was taken; a 10-char file gives one read of 10 and
            // then -1.
            for (int size = 0; (size = reader.read(chars)) != -1; ) {
                writer.write(chars, 0, size);
            }

            // The finally block closes both streams again, which has no effect on already closed
            // streams but covers the failure path.
            reader.close();
            fis.close();
            // Only IOException is caught below, so any other exception from decrypt reaches the
            // caller.
            String result = secureUtility.decrypt(writer.toString());
            xorDecode(29, (char) 29544, 60).intern();
            return result;
        } catch (IOException e) {
            CaughtExceptionManager.handleException(e);
            xorDecode(37, '\u4d06', 89).intern();
            e.getMessage();
            // A null result means an I/O failure, so callers must tell it apart from decrypted
            // content.
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public byte[] readBytes() throws FileNotFoundException {
        File file = new File(path);
        int length = (int) file.length();
        byte[] buffer = new byte[length];
        byte[] moreBuffer = new byte[length];
        xorDecode(22, (char) 0, 126).intern();
        // Opening happens before the try, so FileNotFoundException reaches the caller as declared
        // instead of being handled.
        InputStream in = new FileInputStream(file);
        int maxCount = length;

        try {
            // The first read fills buffer directly and later reads go through moreBuffer at
            // position length - maxCount; for 100 bytes read as 60 then 40, the second chunk is
            // copied to index 60.
            int readCount = in.read(buffer, 0, maxCount);
            maxCount -= readCount;

            while (readCount > 0 && maxCount > 0) {
                readCount = in.read(moreBuffer, 0, maxCount);
                System.arraycopy(moreBuffer, 0, buffer, length - maxCount, readCount);

                maxCount -= readCount;
            }

            in.close();
            in = null;
            return secureUtility.decrypt(buffer);
        } catch (IOException e) {
            CaughtExceptionManager.handleException(e);
            xorDecode(44, '\u0eb6', 148).intern();
            e.getMessage();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                }
            }
        }
        return null;
    }

    @Override
    public void save(String content) {
        xorDecode(18, '\u5782', 192).intern();
        File file = new File(path);
        PrintStream ps = null;

        try {
            xorDecode(35, '\u2712', 210).intern();
            // FileOutputStream truncates any existing file, and PrintStream reports write errors
            // through checkError rather than by throwing.
            ps = new PrintStream(new FileOutputStream(file));
            ps.print(secureUtility.encrypt(content));
            ps.close();
        } catch (FileNotFoundException e) {
            CaughtExceptionManager.handleException(e);
            xorDecode(52, '\u159e', 245).intern();
            e.getMessage();
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    @Override
    public void save(byte[] content, final int offset, final int len) {
        xorDecode(22, (char) 0, 297).intern();
        File file = new File(path);
        OutputStream out = null;

        try {
            try {
                xorDecode(35, '\u2712', 210).intern();
                out = new FileOutputStream(file);
                // Only the slice from offset to offset + len is encrypted; Arrays.copyOfRange pads
                // with zeros past the array end and throws for a negative len.
                byte[] fileContent = secureUtility.encrypt(Arrays.copyOfRange(content, offset, offset + len));
                out.write(fileContent, 0, fileContent.length);
                out.close();
            } catch (FileNotFoundException e) {
                CaughtExceptionManager.handleException(e);
                xorDecode(52, '\u159e', 245).intern();
                e.getMessage();
            } finally {
                if (out != null) {
                    // An IOException from write or from this close goes to the outer catch.
                    out.close();
                }
            }
        } catch (IOException e) {
            // The IOException is rethrown unchanged even though save does not declare it.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void deleteFile() {
        xorDecode(23, (char) 0, 319).intern();
        File file = new File(path);

        if (!file.exists()) {
            String message = xorDecode(52, '\0', 377).intern();
            message = xorDecode(14, '\u9906', 429).intern();
            try {
                String p0 = message;
                Object[] args = {p0};
                // The reflectively built IOException is thrown inside the try, so the catch below
                // receives it.
                throw (IOException.class.getDeclaredConstructor(String.class).newInstance(args));
            } catch (Throwable t) {
                // An InvocationTargetException carries the real failure as its cause, while the
                // fresh IOException has no cause and is rethrown as is.
                Throwable cause = t.getCause();
                if (cause != null)
                    throw sneakyThrow(cause);
                throw sneakyThrow(t);
            }
        }

        xorDecode(35, '\ucc77', 342).intern();
        file.delete();
    }

    @Override
    public boolean exists() {
        xorDecode(19, '\u52d9', 443).intern();
        File file = new File(path);

        return file.exists();
    }

    @Override
    public long lastModified() {
        try {
            File file = new File(path);

            // File.lastModified gives 0 for a missing file, so a missing file and a caught
            // exception both yield 0.
            return file.lastModified();
        } catch (Exception ex) {
            CaughtExceptionManager.handleException(ex);
        }

        return 0;
    }

    private static long xorKeyLong;
    private static char[] xorKeyChars;

    /**
     * Each output char is the table char at offset + i, XORed with i * xorKeyLong and with c, and
     * then narrowed to a char.
     */
    private static String xorDecode(int n, char c, int offset) {
        char[] chars = new char[n];
        for (int i = 0; i < n; i++) {
            chars[i] = (char) (xorKeyChars[offset + i] ^ (i * xorKeyLong) ^ c);
        }

        return new String(chars);
    }

    /**
     * Runs from the static initializer, so both fields are set before any instance method calls
     * xorDecode.
     */
    static void initKeys() {
        xorKeyLong = -6488371855555661549L;

        xorKeyChars = new char[]{};
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown. The RuntimeException
        // return type only lets callers write throw sneakyThrow(e), and the method never returns.
        throw (T) thrown;
    }

    static {
        SecuredFile.initKeys();

        new Logger();
    }
}
