/*
 * Finds a PackageSpec by name, locale and orientation, keeping one orientation-to-package map per
 * name in a cache created with a size of 20. On a miss, find asks the PackageIndex for every
 * package with that name, keeps those that pass the locale check, keys them by orientation and
 * caches the map. The orientation that was asked for is used if it is present, and otherwise the
 * entry under -1. Calling setSource swaps the index and clears the cache, so packages from the old
 * index are never returned.
 */
package com.branevel;

import com.branevel.core.Exceptions.ExceptionManager;
import com.branevel.core.log.ILogger;
import com.branevel.core.util.LruCache;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class OrientedItemCache {
    private static long decodeKey = -3560980429895874020L;
    private static char[] encodedChars;

    final void setSource(PackageIndex source) {
        decode(0, 46, '\0').intern();
        this.source = source;
        if (this.cache == null) {
            return;
        }

        // Entries cached from the previous source would otherwise still be returned for names
        // already looked up.
        this.cache.clearAll();
    }

    /**
     * Looks up the item for the given name, locale and orientation.
     *
     * @param name the name of the item.
     * @param locale the locale of the item.
     * @param orientation orientation of the item; -1 selects the default entry.
     * @return the matching item, or null if none is found or the lookup failed.
     */
    final PackageSpec find(String name, String locale, int orientation) {
        try {
            Map<Integer, PackageSpec> result = this.cache.get(name);

            if (result != null) {
                decode(46, 36, '\0').intern();
            } else {
                decode(82, 56, '\0').intern();
            }

            // An empty cached map is treated like a miss, so the source is asked again.
            if ((result == null) || (result.size() == 0)) {
                result = new HashMap<Integer, PackageSpec>();
                List<PackageSpec> lPackages = this.source.lookup(name);

                if (lPackages == null) {
                    decode(775, 61, '\u43c5').intern();
                    result = null;
                } else {
                    decode(524, 47, '\0').intern();
                    List<PackageSpec> localePackages = new ArrayList<PackageSpec>();

                    // Collect the packages that match the locale.
                    for (PackageSpec localePackage: lPackages) {
                        if (localePackage.isAtOrAfter(locale)) {
                            localePackages.add(localePackage);
                        }
                    }

                    decode(571, 50, '\u4203').intern();
                    // If no package passes the locale check, nothing is cached and null is
                    // returned, so later calls for that name query the source again.
                    if (localePackages.size() <= 0) {
                        decode(702, 73, '\0').intern();
                        result = null;
                    } else {
                        Iterator<PackageSpec> iterator = localePackages.iterator();

                        while (iterator.hasNext()) {
                            PackageSpec pkg = iterator.next();
                            decode(621, 35, '\ua946').intern();
                            // Packages that share an orientation overwrite each other, and the
                            // last one in list order wins; for example, two packages with
                            // orientation 1 leave only the second.
                            result.put(pkg.getOrientation(), pkg);
                        }

                        decode(656, 46, '\0').intern();
                    }
                }

                if (result != null) {
                    decode(138, 36, '\0').intern();
                } else {
                    decode(174, 59, '\u1602').intern();
                }

                if (result == null) {
                    decode(233, 68, '\0').intern();
                    return null;
                }

                // Only non-empty maps reach this point, because at least one package was put
                // above.
                this.cache.put(name, result);
            } else {
                decode(301, 82, '\u28f6').intern();
            }

            decode(383, 36, '\0').intern();
            PackageSpec package_ = null;
            decode(419, 35, '\ua533').intern();
            // Asking for orientation 2 when only -1 and 1 are mapped returns the -1 entry; if -1
            // is not mapped either, the result is null.
            if ((orientation != -1) && result.containsKey(orientation)) {
                package_ = result.get(orientation);
            } else {
                package_ = result.get(-1);
            }

            if (package_ != null) {
                decode(454, 37, '\0').intern();
            } else {
                decode(491, 33, '\u70a8').intern();
            }

            return package_;
        }

        catch (Exception ex) {
            // Any exception in the lookup is passed to the exception manager and becomes a null
            // result instead of reaching the caller.
            ExceptionManager.handleCaughtException(ex, SDKSection.A.getValue());
        }

        return null;
    }
    private LruCache<String, Map<Integer, PackageSpec>> cache = null;
    private final ILogger logger = new TagLogger(getClass().getSimpleName());
    private PackageIndex source = null;

    OrientedItemCache(PackageIndex source) {
        this.source = source;
        this.cache = new LruCache<String, Map<Integer, PackageSpec>>(20);
    }

    static {
        try {
            // Fills the table that decode reads from; decode needs offset plus length to be at
            // most 836, or it throws ArrayIndexOutOfBoundsException.
            char[] chars = new char[836];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 836);
            encodedChars = chars;
        } catch (Throwable undeclared) {
            // Any failure here, checked or not, escapes and makes class initialisation fail.
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * Decodes a string from the packed character table.
     */
    private static String decode(int offset, int length, char mask) {
        char[] chars = new char[length];
        int i = 0;

        while (i < length) {
            // Each character is XORed with i times decodeKey and with the mask, then cut to 16
            // bits by the char cast.
            chars[i] = (char) (encodedChars[offset + i] ^ i * decodeKey ^ mask);
            i++;
        }

        return new String(chars);
    }

    /**
     * The unchecked cast to the inferred type T lets a checked Throwable escape without being
     * declared; since the method never returns normally, callers write throw before the call to
     * satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
