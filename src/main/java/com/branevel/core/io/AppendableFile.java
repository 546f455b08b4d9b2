/*
 * Wraps one File and offers appending of text, byte arrays and single bytes, whole-file reads as
 * text or bytes, overwriting saves, deletion and metadata queries. The File is set once by a
 * constructor that rejects null, and every operation works on it. Checked IO exceptions from
 * append, save and delete leave unchanged through rethrow. Open failures in the write paths and IO
 * errors in read and readBytes are passed to CaughtExceptionManager instead. The static counters
 * AccessNode and decodeOffset are shared by all instances and by decodeString, and many calls
 * update them as a side effect.
 */
package com.branevel.core.io;

import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringWriter;

public class AppendableFile implements IAppendableFile {
	static {
		com.branevel.core.io.AppendableFile.AccessNode = 1;
		initTables();
		final Logger logger = new Logger();

		int i14 = com.branevel.core.io.AppendableFile.decodeOffset + 11;
		com.branevel.core.io.AppendableFile.AccessNode = i14 % 128;
		if ((i14 % 2 == 0 ? (byte) 1 : (byte) 0) == 1) {
			final int length = ((Object[]) null).length;
		}
	}

	/**
	 * 文件的索引
	 */
	private File file;

	/**
	 * 构造函数
	 *
	 * @param pathName 欲操作的文件路径名
	 */
	public AppendableFile(final String pathName) {
		// Checks for null before building the File, so the field can never end up null; the
		// exception message comes from decodeString.
		if (pathName == null) {
			throw new NullPointerException(decodeString(46, '\0', 0).intern());
		}
		// Only a path is recorded; nothing is created or checked on disk until an operation runs.
		this.file = new File(pathName);
	}

	/**
	 * 构造函数
	 *
	 * @param file 欲操作的文件
	 */
	public AppendableFile(final File file) {
		if (file == null) {
			throw new NullPointerException(decodeString(46, '\0', 0).intern());
		}
		this.file = file;
	}

	@Override
	public void append(final String contents) {
		try {
			com.branevel.core.io.AppendableFile.AccessNode = (com.branevel.core.io.AppendableFile.decodeOffset + 121) % 128;
			// The file is created first when absent; the boolean result of createNewFile is
			// ignored, so a file created elsewhere in the meantime is simply appended to.
			if (!this.file.exists()) {
				final int n = com.branevel.core.io.AppendableFile.AccessNode + 9;
				com.branevel.core.io.AppendableFile.decodeOffset = n % 128;
				if (n % 2 == 0) {
					this.file.createNewFile();
				}
				else {
					this.file.createNewFile();
					final int n3 = 28 / 0;
				}
			}
			FileWriter fileWriter = null;
			try {
				// The true flag opens in append mode, so contents go after existing data;
				// FileWriter encodes with the platform default charset.
				fileWriter = new FileWriter(this.file, true);
				fileWriter.write(contents);
			}
			catch (FileNotFoundException e) {
				CaughtExceptionManager.handleException(e);
				decodeString(39, '\0', 46).intern();
				e.getMessage();
				if (fileWriter != null) {
					final int n5 = com.branevel.core.io.AppendableFile.decodeOffset + 11;
					com.branevel.core.io.AppendableFile.AccessNode = n5 % 128;
				}
			}
			finally {
				// Closing flushes the writer; if close itself throws, the outer catch rethrows
				// that exception.
				if (fileWriter != null) {
					fileWriter.close();
				}
			}
		}
		catch (Throwable t) {
			// rethrow lets a checked IOException leave a method whose signature declares none.
			throw rethrow(t);
		}
	}

	@Override
	public void append(final byte[] bytes, final byte b) {
		try {
			if (!this.file.exists()) {
				int n = com.branevel.core.io.AppendableFile.AccessNode + 119;
				com.branevel.core.io.AppendableFile.decodeOffset = n % 128;
				this.file.createNewFile();
				n = com.branevel.core.io.AppendableFile.AccessNode + 97;
				com.branevel.core.io.AppendableFile.decodeOffset = n % 128;
			}
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(this.file, true);
				fileOutputStream.write(bytes, 0, bytes.length);
				fileOutputStream.write(b);
			}
			catch (FileNotFoundException e) {
				CaughtExceptionManager.handleException(e);
				decodeString(39, '\0', 46).intern();
				e.getMessage();
			}
			finally {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			}
		}
		catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public void append(final byte b) {
		try {
			FileOutputStream fileOutputStream = null;
			try {
				fileOutputStream = new FileOutputStream(this.file, true);
				fileOutputStream.write(b);
			}
			catch (FileNotFoundException e) {
				CaughtExceptionManager.handleException(e);
				decodeString(39, '\0', 46).intern();
				e.getMessage();
				final int n;
				if (fileOutputStream != null) {
					n = com.branevel.core.io.AppendableFile.AccessNode + 45;
				}
				else {
					n = com.branevel.core.io.AppendableFile.AccessNode + 39;
				}
				com.branevel.core.io.AppendableFile.decodeOffset = n % 128;
				if (n % 2 != 0) {
					((AppendableFile) null).superHashCode();
				}
			}
			finally {
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			}
		}
		catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public long getFileSize() {
		int n2 = com.branevel.core.io.AppendableFile.AccessNode + 13;
		com.branevel.core.io.AppendableFile.decodeOffset = n2 % 128;
		if (n2 % 2 != 0) {
			final int length = ((Object[]) null).length;
		}
		if (this.file == null) {
			return 0L;
		}
		if (this.file.exists()) {
			final long length = this.file.length();
			n2 = com.branevel.core.io.AppendableFile.AccessNode + 49;
			com.branevel.core.io.AppendableFile.decodeOffset = n2 % 128;
			if (n2 % 2 != 0) {
				final int n3 = 23 / 0;
			}
			return length;
		}
		return 0L;
	}

	@Override
	public String filePath() {
		com.branevel.core.io.AppendableFile.AccessNode = (com.branevel.core.io.AppendableFile.decodeOffset + 119) % 128;
		// getPath returns the path as it was given to the constructor, not an absolute one.
		final String path = this.file.getPath();
		final int n = com.branevel.core.io.AppendableFile.decodeOffset + 15;
		com.branevel.core.io.AppendableFile.AccessNode = n % 128;
		if (n % 2 == 0) {
			((AppendableFile) null).superHashCode();
		}
		return path;
	}

	@Override
	public String read() {
        decodeString(17, '\u8ad9', 85).intern();
        this.file.getPath();
        // at least one char, so that an empty file still reaches end of stream
        final char[] cbuf = new char[Math.max(1, (int)this.file.length())];
        FileInputStream fileInputStream = null;
        BufferedReader reader = null;
        try {
            fileInputStream = new FileInputStream(this.file);
            reader = new BufferedReader(new InputStreamReader(fileInputStream));
            StringWriter writer = new StringWriter();
            // Each chunk is copied into the writer until read returns -1, so decoding that yields
            // fewer chars than the file has bytes still produces the full text.
            while (true) {
                final int read = reader.read(cbuf);
                if (read == -1) {
                    break;
                }
                com.branevel.core.io.AppendableFile.decodeOffset = (com.branevel.core.io.AppendableFile.AccessNode + 27) % 128;
                writer.write(cbuf, 0, read);
            }
            // The streams are closed here on success and again in finally; a second close on these
            // streams has no effect.
            reader.close();
            fileInputStream.close();
            final String string = writer.toString();
            decodeString(29, '\0', 102).intern();
            this.file.getPath();
            final int n = com.branevel.core.io.AppendableFile.decodeOffset + 51;
            com.branevel.core.io.AppendableFile.AccessNode = n % 128;
            if (n % 2 == 0) {
                ((AppendableFile) null).superHashCode();
            }
            return string;
        }
        catch (IOException e) {
            CaughtExceptionManager.handleException(e);
            decodeString(37, '\ua2eb', 131).intern();
            e.getMessage();
            com.branevel.core.io.AppendableFile.decodeOffset = (com.branevel.core.io.AppendableFile.AccessNode + 53) % 128;
            return null;
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException ignored) {}
            }
            if (!(fileInputStream == null)) {
                try {
                    fileInputStream.close();
                }
                catch (IOException ignored) {}
            }
        }
	}

	@Override
	public byte[] readBytes() throws FileNotFoundException {
        decodeString(22, '\0', 168).intern();
        this.file.getPath();
        final int n = (int)this.file.length();
        final byte[] b = new byte[n];
        final byte[] buffer = new byte[n];
        final InputStream inputStream = new FileInputStream(this.file);
        try {
            // The first read fills b from index 0, and n3 counts the bytes still missing; e.g.
            // with n = 10 and a first read of 6, n3 is 4 and the next read copies 4 bytes to b
            // starting at index 6.
            int n2 = inputStream.read(b, 0, n);
            int n3 = n - n2;
            com.branevel.core.io.AppendableFile.AccessNode = (com.branevel.core.io.AppendableFile.decodeOffset + 95) % 128;
            // For an empty file n is 0, the first read returns 0, the loop is skipped and an empty
            // array is returned.
            while (n2 > 0) {
                com.branevel.core.io.AppendableFile.AccessNode = (com.branevel.core.io.AppendableFile.decodeOffset + 109) % 128;
                if (n3 <= 0) {
                    break;
                }
                n2 = inputStream.read(buffer, 0, n3);
                System.arraycopy(buffer, 0, b, n - n3, n2);
                n3 -= n2;
            }
            inputStream.close();
            return b;
        }
        catch (IOException e) {
            CaughtExceptionManager.handleException(e);
            decodeString(44, '\ub9e7', 190).intern();
            this.file.getPath();
            e.getMessage();
            com.branevel.core.io.AppendableFile.AccessNode = (com.branevel.core.io.AppendableFile.decodeOffset + 107) % 128;
            return null;
        }
        finally {
            try {
                inputStream.close();
            }
            catch (IOException ignored) {}
        }
	}

	@Override
	public void save(final String str) {
        decodeString(18, '\u5734', 234).intern();
        this.file.getPath();
        PrintStream printStream = null;
        try {
            decodeString(35, '\u9393', 252).intern();
            this.file.getPath();
            // Opening without the append flag truncates existing content; PrintStream records
            // write errors internally instead of throwing, so only a failure to open reaches the
            // catch.
            final FileOutputStream out = new FileOutputStream(this.file);
            printStream = new PrintStream(out);
            printStream.print(str);
        }
        catch (FileNotFoundException e) {
            CaughtExceptionManager.handleException(e);
            decodeString(52, '\ufdfd', 287).intern();
            this.file.getPath();
            e.getMessage();
            if (printStream != null) {
                final int n3 = com.branevel.core.io.AppendableFile.AccessNode + 79;
                com.branevel.core.io.AppendableFile.decodeOffset = n3 % 128;
                if (n3 % 2 != 0) {
                    ((AppendableFile) null).superHashCode();
                }
            }
        }
        finally {
            if (printStream != null) {
                printStream.close();
            }
        }
	}

	@Override
	public void save(final byte[] buf, final int off, final int len) {
        try {
            decodeString(22, '\0', 339).intern();
            this.file.getPath();

            FileOutputStream fileOutputStream = null;
            try {
                decodeString(35, '\u9393', 252).intern();
                this.file.getPath();
                fileOutputStream = new FileOutputStream(this.file);
                fileOutputStream.write(buf, off, len);
            }
            catch (FileNotFoundException e) {
                CaughtExceptionManager.handleException(e);
                decodeString(52, '\ufdfd', 287).intern();
                this.file.getPath();
                e.getMessage();
                if (fileOutputStream == null) {
                    final int n = com.branevel.core.io.AppendableFile.decodeOffset + 9;
                    com.branevel.core.io.AppendableFile.AccessNode = n % 128;
                    if (n % 2 == 0) {
                        ((AppendableFile) null).superHashCode();
                    }
                }
            }
            finally {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            }
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
	}

	@Override
	public void deleteFile() {
		try {
            final int n = com.branevel.core.io.AppendableFile.decodeOffset + 99;
            com.branevel.core.io.AppendableFile.AccessNode = n % 128;
            // Both branches perform the same exists-then-delete steps and differ only in the
            // string decoded before them.
            if (n % 2 == 0) {
                decodeString(80, '\u9f57', 27605).intern();
                this.file.getPath();
                if (this.file.exists()) {
                    decodeString(35, '\u8e2e', 384).intern();
                    this.file.delete();
                    return;
                }
            }
            else {
                decodeString(23, '\u9f57', 361).intern();
                this.file.getPath();
                if (this.file.exists()) {
                    decodeString(35, '\u8e2e', 384).intern();
                    this.file.delete();
                    return;
                }
            }
            decodeString(52, '\0', 419).intern();
            this.file.getPath();
            final String string = decodeString(14, '\0', 471).intern();
            final int n3 = com.branevel.core.io.AppendableFile.AccessNode + 7;
            com.branevel.core.io.AppendableFile.decodeOffset = n3 % 128;
            // Reached only when the file was absent; rethrow lets callers receive this checked
            // exception without a throws clause.
            throw new IOException(string);
		}
		catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public long lastModified() {
		final int n26 = com.branevel.core.io.AppendableFile.AccessNode + 75;
		com.branevel.core.io.AppendableFile.decodeOffset = n26 % 128;
		try {
			if (n26 % 2 == 0) {
				return this.file.lastModified();
			}
			final long lastModified = this.file.lastModified();
			final int length = ((Object[]) null).length;
			return lastModified;
		}
		catch (Exception e) {
			CaughtExceptionManager.handleException(e);
			return 0L;
		}
	}

	@Override
	public boolean exists() {
		final int n = com.branevel.core.io.AppendableFile.decodeOffset + 41;
		com.branevel.core.io.AppendableFile.AccessNode = n % 128;
		if (n % 2 == 0) {
			decodeString(40, '\uc5b0', 7706).intern();
		}
		else {
			decodeString(19, '\uc5b0', 485).intern();
		}
		this.file.getPath();
		return this.file.exists();
	}

    /**
     * 从内嵌字符表中解码字符串
     */
    private static String decodeString(int length, char secret, int offset) {
        char[] res = new char[length];
        int i = 0;
        int n = AccessNode + 123;
        decodeOffset = n % 128;
        while (i < length) {
            n = decodeOffset + 61;
            AccessNode = n % 128;
            if (n % 2 != 0) {
                res[i] = (char) (chars[offset + i] ^ i * key ^ secret);
                i++;
            } else {
                res[i] = (char) (chars[offset + i] % (i % key) | secret);
                i += 15;
            }
        }
        String s = new String(res);
        n = AccessNode + 45;
        decodeOffset = n % 128;

        return s;
    }

	/**
	 * Assigns the key and the char table that decodeString reads; called from the static
	 * initializer.
	 */
	static void initTables() {
		key = -4580776224516296718L;
		chars = new char[]{};
	}

	/**
	 * 不声明即抛出受检异常
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable cause) throws T {
		throw (T)cause;
	}

	/**
	 * Returns the identity hash from Object, bypassing any override.
	 */
	private int superHashCode() {
		return super.hashCode();
	}

    private static long key;
    private static char[] chars;

    /**
     * Shared by all instances; each assignment takes a sum modulo 128, so the value stays within 0
     * to 127.
     */
    private static int decodeOffset;

    /**
     * Set to 1 in the static initializer and then updated alongside decodeOffset, always modulo
     * 128.
     */
    private static int AccessNode;
}
