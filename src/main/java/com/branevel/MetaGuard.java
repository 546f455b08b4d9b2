/*
 * Runs the SDK's startup checks and a few small queries around them, all as static methods over
 * shared class state. Every literal string comes from decode(), which reads slices of a character
 * table filled once by the static initializer, so that table must exist before any other member
 * runs. runStartupChecks logs versions, calls hasMatchingDeviceMeta, validates the resolved name
 * against namePattern, queries EnvironmentChecker and stores the overall outcome in preferences.
 * readValidatedName supplies such a name through readMetaString with a fallback, while
 * matchesExceptionChain, isOnMainThread and isServiceRunning are independent queries.
 */
package com.branevel;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.Exceptions.ExceptionManager;
import com.branevel.core.log.ILogger;
import com.branevel.core.log.Logger;
import com.branevel.core.util.SerializeException;
import com.branevel.core.util.Utility;

import java.io.InvalidClassException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

final class MetaGuard {

    /**
     * Character table that decode() slices; it is set only by loadEncodedChars and is read by
     * every decode call.
     */
    private static char[] encodedChars;
    /**
     * Multiplier mixed into each decoded character as i * decodeKey, so the same stored char
     * decodes differently depending on its position in the slice.
     */
    private static long decodeKey;

    static {
        // Static initializers run in source order, and the namePattern initializer below calls
        // decode(); loading the table here keeps that call from reading a null table.
        loadEncodedChars();
    }

    private static final ILogger logger = new Logger();
    /**
     * Compiled once from a decoded pattern and used with matches(), so a name must match in full,
     * not merely contain a match.
     */
    private static Pattern namePattern = Pattern.compile(decode(8, '\uf9d1', 667).intern());

    /**
     * Each row lists class-name hashes of an exception chain from the outermost throwable to the
     * root cause; matchesExceptionChain accepts a chain only if it equals one row exactly, in
     * length and in order.
     */
    private static int[][] exceptionHashes = new int[][]{
            {SerializeException.class.getName().hashCode(), InvalidClassException.class.getName().hashCode()},
            {SerializeException.class.getName().hashCode(), ClassNotFoundException.class.getName().hashCode(), ClassNotFoundException.class.getName().hashCode()}
    };

    /**
     * Returns true at the first meta-data key that starts with the decoded prefix and whose int
     * value equals the identity from Utility. It returns false when there is no meta-data, no key
     * set or no such entry.
     */
    static boolean hasMatchingDeviceMeta(Context context) {
        Bundle metaData = Utility.getApplicationMetaData(context);
        if (!(metaData != null)) return false;
        java.util.Set<String> keys = metaData.keySet();
        if (keys == null) return false;
        int uniquePhoneIdentity = Utility.getUniquePhoneIdentity();
        boolean hasMatchingKey = false;
        decode(39, '\0', 0).intern();
        String.valueOf(uniquePhoneIdentity);
        for (java.util.Iterator<String> keyIterator = keys.iterator(); !(!keyIterator.hasNext()); ) {
            String key = keyIterator.next();
            boolean hasPrefix = key.startsWith(decode(14, '\ue078', 39).intern());
            if (hasPrefix == false) continue;
            boolean matchFound = false;
            // Bundle.getInt yields 0 when the key holds no int, so a non-int value counts as a
            // match only if the identity itself is 0.
            if (metaData.getInt(key) == uniquePhoneIdentity) {
                matchFound = true;
            }
            if (matchFound == false) continue;
            decode(46, '\0', 53).intern();
            hasMatchingKey = true;
            return hasMatchingKey;
        }
        return hasMatchingKey;
    }

    /**
     * Reads a meta-data value as a string through reflection on ctx: one decoded method yields the
     * PackageManager and another the package name. Any Exception, including one thrown inside an
     * invoked method, returns defaultVal; other throwables escape unchecked through sneakyThrow.
     */
    private static String readMetaString(Context ctx, String key, String defaultVal) {
        try {
            PackageManager manager;
            try {
                manager = (PackageManager) Class.forName(decode(23, '\u4528', 99).intern())
                        .getMethod(decode(17, '\0', 122).intern(), new Class[0]).invoke(ctx, new Object[0]);
            } catch (Throwable t) {
                try {
                    // Reflection wraps failures of the invoked method, so rethrowing the cause
                    // lets the catch below judge the real failure; a cause that is an Error skips
                    // that catch and reaches the outer handler.
                    Throwable cause = t.getCause();
                    if (cause != null) throw cause;
                    throw t;
                } catch (Exception e) {
                    decode(61, '\u0cd8', 153).intern();
                    return defaultVal;
                }
            }
            String packageName;
            try {
                packageName = (String) Class.forName(decode(23, '\u4528', 99).intern())
                        .getMethod(decode(14, '\u7566', 139).intern(), new Class[0]).invoke(ctx, new Object[0]);
            } catch (Throwable t) {
                try {
                    Throwable cause = t.getCause();
                    if (cause != null) throw cause;
                    throw t;
                } catch (Exception e) {
                    decode(61, '\u0cd8', 153).intern();
                    return defaultVal;
                }
            }
            try {
                Bundle metaData = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
                if (metaData == null) return defaultVal;
                if (!metaData.containsKey(key)) return defaultVal;
                // Any stored type is accepted and turned into text with toString(), so an int
                // entry 5 comes back as "5".
                String result = metaData.get(key).toString();
                return result;
            } catch (Exception e) {
                decode(61, '\u0cd8', 153).intern();
                return defaultVal;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads the name from meta-data, using a decoded default when the key is missing or the lookup
     * fails. A null or non-matching value is reported to CaughtExceptionManager as an UnknownError
     * and replaced with that same default, so the caller still gets a string.
     */
    static String readValidatedName(Context context) {
        String key = decode(7, '\0', 214).intern();
        String defaultToken = decode(2, '\ub2f3', 221).intern();
        boolean validation = false;
        String token = readMetaString(context, key, defaultToken);
        // The double negation reduces to token != null, so a null token leaves validation false.
        if (!(token != null) == false) {
            validation = namePattern.matcher(token).matches();
        }
        if (!validation) {
            String errorMessage = decode(13, '\ua47f', 223).intern();
            Throwable t = new UnknownError(errorMessage);
            CaughtExceptionManager.handleException(t);
            token = decode(2, '\ub2f3', 221).intern();
        }
        return token;
    }

    /**
     * Logs the package name with the protocol and SDK versions, runs each check and logs a
     * summary. Only an invalid resolvedName or a false hasNonNullService clear allOk; a
     * device-meta match just logs a warning, and the installer and granted-package results leave
     * allOk unchanged. A failure while reading the package name, like any other throwable, reaches
     * the caller unchecked.
     */
    static void runStartupChecks(Context context, String resolvedName) {
        try {
            boolean allOk = true;
            Context appContext = context.getApplicationContext();
            String pkgName = null;
            try {
                pkgName = (String) (Class.forName(decode(23, '\u4528', 99).intern())).getMethod(decode(14, '\u7566', 139).intern(), new Class[0]).invoke(appContext, new Object[0]);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                // Same as cause != null: a wrapped cause is rethrown in place of the reflection
                // wrapper.
                if (!(cause != null) == false) throw cause;
                throw e;
            }
            String protocolVersion = GeneratedProtocolConstants.getProtocolVersion();
            String sdkVersion = GeneratedProtocolConstants.getSdkVersion();
            StringBuilder sb = new StringBuilder();
            sb.append(pkgName);
            sb.append(decode(5, '\0', 236).intern());
            sb.append(protocolVersion);
            sb.append(decode(5, '\0', 241).intern());
            sb.append(sdkVersion);
            String dbgMsg = sb.toString();
            Object[] noArgs = new Object[0];
            logger.user(dbgMsg, noArgs);
            boolean kvmRisk = hasMatchingDeviceMeta(context);
            if (kvmRisk) {
                String kvmWarn = decode(35, '\u260c', 246).intern();
                Object[] args = new Object[0];
                logger.user(kvmWarn, args);
            }
            // Null counts as invalid before the pattern is consulted, so matcher() is never given
            // null.
            boolean validName = resolvedName != null && namePattern.matcher(resolvedName).matches();
            if (!validName) {
                String invalidName = decode(45, '\0', 281).intern();
                Object[] args = new Object[0];
                logger.user(invalidName, args);
                allOk = false;
            }
            boolean hasInstaller = EnvironmentChecker.hasInstallerPackage(context);
            if (!hasInstaller) {
                decode(69, '\0', 326).intern();
            }
            boolean hasVibrate = EnvironmentChecker.isPackageGranted(context);
            if (!hasVibrate) {
                decode(82, '\0', 395).intern();
            }
            boolean hasService = EnvironmentChecker.hasNonNullService(context);
            if (!hasService) {
                String serviceMissing = decode(68, '\0', 477).intern();
                Object[] args = new Object[0];
                logger.user(serviceMissing, args);
                allOk = false;
            }
            if (!allOk) {
                String summaryFail = decode(44, '\0', 545).intern();
                Object[] args = new Object[0];
                logger.user(summaryFail, args);
            } else {
                String summaryOk = decode(9, '\0', 589).intern();
                Object[] args = new Object[0];
                logger.user(summaryOk, args);
            }
            // Stores allOk under a decoded key; it is true only when both counted checks passed.
            DeviceInfoFactory.getPreferences(context).applyValue(decode(4, '\0', 598).intern(), allOk);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Collects class-name hashes from ex down its cause chain, then compares them with each row of
     * exceptionHashes. For example, a SerializeException caused by an InvalidClassException gives
     * two hashes and matches the first row; the same pair with one more cause gives three, which
     * fails the first row on length and the second on its second entry.
     */
    static boolean matchesExceptionChain(Exception ex) {
        List<Integer> chainHashes = new ArrayList<Integer>();
        for (Throwable current = ex; true; current = current.getCause()) {
            String className = current.getClass().getName();
            int safeHash = 0;
            if (className != null) {
                safeHash = className.hashCode();
            }
            chainHashes.add(safeHash);
            Throwable cause = current.getCause();
            if (cause != null) continue;
            break;
        }
        for (int[] candidate : exceptionHashes) {
            boolean sameLength = (candidate.length == chainHashes.size());
            if (!sameLength) continue;
            boolean allMatch = true;
            for (int i = 0; i < candidate.length; i++) {
                int a = candidate[i];
                int b = chainHashes.get(i);
                if (a != b) {
                    allMatch = false;
                    break;
                }
            }
            if (allMatch == true) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares by identity with the main Looper; on a thread without a Looper, myLooper() is null
     * and the result is false.
     */
    static boolean isOnMainThread() {
        boolean res = false;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            res = true;
            return res;
        }
        return res;
    }

    /**
     * Gets a manager through a decoded reflective method with a decoded argument, then scans every
     * running service reported (Integer.MAX_VALUE sets no practical limit) for one whose component
     * yields a class name equal to serviceClass.getName(). Any throwable goes to ExceptionManager
     * under the DC section, and the method then returns false.
     */
    static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        boolean running = false;
        try {
            Object[] params = new Object[]{decode(8, '\0', 602).intern()};
            Object manager = null;
            try {
                manager = (Class.forName(decode(23, '\u4528', 99).intern())).getMethod(decode(16, '\ucfac', 610).intern(), new Class[]{String.class}).invoke(context, params);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) throw cause;
                throw e;
            }
            Iterator<ActivityManager.RunningServiceInfo> serviceIterator = ((ActivityManager) manager)
                    .getRunningServices(Integer.MAX_VALUE).iterator();
            while (serviceIterator.hasNext()) {
                ActivityManager.RunningServiceInfo info = serviceIterator.next();
                String target = serviceClass.getName();
                ComponentName compName = info.service;
                Object className = null;
                try {
                    className = (Class.forName(decode(29, '\u0a39', 626).intern())).getMethod(decode(12, '\ub44b', 655).intern(), new Class[0]).invoke(compName, new Object[0]);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) throw cause;
                    throw e;
                }
                // className is an Object from reflection; String.equals returns false for null or
                // for a non-String value.
                if (target.equals(className)) {
                    return true;
                }
            }
        } catch (Throwable t) {
            ExceptionManager.handleCaughtException(t, SDKSection.DC.getValue());
        }
        return running;
    }

    // Decodes a slice of the encoded character table with a position-dependent XOR key.
    private static String decode(int length, char key, int offset) {
        // Each output char is the table entry at offset + i XORed with i * decodeKey and with key,
        // cut to its low 16 bits. At i = 0 the middle term is 0, so the first char is just
        // table[offset] ^ key. A slice past the table's 675 entries throws.
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (int) (encodedChars[offset + i] ^ i * decodeKey ^ key);
        }
        return new String(chars);
    }

    // Fills the encoded character table used by decode().
    static void loadEncodedChars() {
        try {
            decodeKey = -2254682072372821235L;
            char[] chars = new char[675];
            // The bytes are read in pairs as big-endian chars, the ByteBuffer default, to fill all
            // 675 slots; any failure is rethrown unchecked and so aborts class initialization.
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 675);
            encodedChars = chars;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so a checked throwable leaves
        // without a throws clause; the return type only lets callers write throw sneakyThrow(t) to
        // end a branch.
        throw (T) thrown;
    }
}
