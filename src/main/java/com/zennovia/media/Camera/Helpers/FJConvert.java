/*
 * Parses strings from media metadata into numbers, returning 0, 0.0 or 999 instead of throwing for
 * unparsable input. It converts a colon-separated date-time to epoch milliseconds, plain integers
 * and doubles, a signed latitude/longitude pair, and a rational degree/minute/second triple to
 * decimal degrees.
 */
package com.zennovia.media.Camera.Helpers;

import android.util.Pair;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FJConvert {
    public final static String MEDIA_DATETIME_FORMAT = "yyyy:MM:dd kk:mm:ss";

    public static long strDateToLongSafe(String sDate) {
        long ms = 0;
        if (null != sDate) {
            // Parsed in the device's default time zone, so the same zone-less string gives
            // different epoch values on devices in different zones.
            SimpleDateFormat sdf = new SimpleDateFormat(MEDIA_DATETIME_FORMAT);
            sdf.setTimeZone(TimeZone.getDefault());

            try {
                Date date = sdf
                        .parse(sDate);
                ms = date.getTime();
            } catch (ParseException ignored) {
            }
        }
        return ms;
    }

    public static int strToIntSafe(String s) {
        int nRV = 0;
        if (null != s) {
            try {
                // Input such as "12.5" or "" throws here and returns 0, indistinguishable from a
                // real "0".
                nRV = Integer.valueOf(s);
            } catch (NumberFormatException ignore) {
            }
        }
        return nRV;
    }

    public static double strToDoubleSafe(String s) {
        double dRV = 0;
        if (null != s) {
            try {
                dRV = Double.valueOf(s);
            } catch (NumberFormatException ignore) {
            }
        }
        return dRV;
    }

    public static Pair<Double, Double> locationStrToDouble(String sLocation) {
        // Splits before a sign that follows a word character, e.g. "+37.5-122.1/" gives "+37.5" and
        // "-122.1" (the ISO 6709 closing "/" is dropped first); without a second signed number
        // sparts[1] throws.
        String[] sparts = sLocation.replace("/", "").split("(?=\\b[+-])");
        // Halves that fail to parse become 0.0 through strToDoubleSafe, while a null input throws
        // at replace.
        Double la = strToDoubleSafe(sparts[0]);
        Double lo = strToDoubleSafe(sparts[1]);
        return new Pair<>(la, lo);
    }

    // Converts a "deg/div,min/div,sec/div" rational string to decimal degrees; 999 on failure
    public static double dms2Dbl(String sDMS) {
        double dRV = 999;
        try {
            String[] DMSs = sDMS.split(",", 3);
            String s[] = DMSs[0].split("/", 2);
            // "37/1,30/1,36/10" gives 37 + 30/60 + 3.6/3600 = 37.501. The result stays 999 only if
            // the degrees part fails, and a later failure returns the sum so far. A zero divisor
            // gives Infinity or NaN, not an exception.
            dRV = Double.valueOf(s[0]) / Double.valueOf(s[1]);

            s = DMSs[1].split("/", 2);
            dRV += Double.valueOf(s[0]) / Double.valueOf(s[1]) / 60;

            s = DMSs[2].split("/", 2);
            dRV += Double.valueOf(s[0]) / Double.valueOf(s[1]) / 3600;
        } catch (Exception e) {
            // do nothing
        }
        return dRV;
    }
}
