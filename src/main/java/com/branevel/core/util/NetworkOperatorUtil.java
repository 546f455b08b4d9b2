package com.branevel.core.util;

import android.content.ContextWrapper;
import android.telephony.TelephonyManager;

import com.cipher.core.KeyMixer;
import com.branevel.core.log.Logger;

public class NetworkOperatorUtil {

    private static String decodeScrambled(java.lang.String seed, java.lang.String key, char seedMask, int keyOffset, String encoded) {
        char[] encodedChars = encoded != null ? encoded.toCharArray() : null;
        char[] keyChars = key != null ? key.toCharArray() : null;
        char[] seedChars = seed != null ? seed.toCharArray() : null;

        // copy arrays
        seedChars = seedChars.clone();
        keyChars = keyChars.clone();

        seedChars[0] ^= seedMask;
        keyChars[2] += keyOffset;

        //decode
        char[] input = encodedChars;
        char[] decoded = new char[input.length];
        for (int index = 0; index < input.length; index++) {
            KeyMixer.mix(seedChars, keyChars, index);
            decoded[index] = (char) (input[index] ^ seedChars[(index + 3) % 4] ^ keyLong ^ keyInt ^ keyChar);
        }

        return new java.lang.String(decoded);

    }

    public static NetworkOperatorDetails getPhoneOperatorDetails(IContext context) {
        ContextWrapper cx;
        Object context_service;
        try {
            cx = context.getContext();
            context_service = decodeScrambled("", "", '\u5da1', 1745303307, "").intern();
        } catch (Throwable ex) {
            decodeScrambled("", "", '\u0000', 0x0, "").intern();
            return null;
        }

        Object ts_manager_obj;
        try {
            ts_manager_obj = Class.forName(decodeScrambled("", "", '\u0f8d', 0x0, "").intern()).getMethod(decodeScrambled("", "", '\ua39b', 0x0, "").intern(), String.class).invoke(cx, context_service);
        } catch (Throwable ex) {
            try {
                Throwable cause = ex.getCause();
                if (cause != null)
                    throw cause;
                else
                    throw ex;
            } catch (Throwable ignored) {
                decodeScrambled("", "", '\u0000', 0x0, "").intern();
                return null;
            }
        }

        try {
            TelephonyManager manager = (TelephonyManager) ts_manager_obj;
            NetworkOperatorDetails dt = null;

            if (manager != null) {
                String phoneOp = manager.getNetworkOperator();
                String simOp = manager.getSimOperator();
                boolean isRoaming = manager.isNetworkRoaming();

                dt = new NetworkOperatorDetails(phoneOp, simOp, isRoaming);
            } else {
                decodeScrambled("", "", '\u0000', 0x0, "").intern();
            }

            return dt;

        } catch (Throwable ex) {
            decodeScrambled("", "", '\u0000', 0x0, "").intern();
            return null;
        }
    }

    private static long keyLong;
    private static char keyChar;
    private static int keyInt;

    static {
        initStatics();

        new Logger();
    }

    static void initStatics() {
        keyInt = 0;
        keyChar = '\u0b2f';
        keyLong = 0L;
    }

    public static final class NetworkOperatorDetails {
        NetworkOperatorDetails(String phoneOperatorDetails, String simOperatorDetails, boolean isRoaming) {
            this.phoneOperatorDetails = phoneOperatorDetails;
            this.simOperatorDetails = simOperatorDetails;
            this.isRoaming = isRoaming;
        }
        
        public String phoneOperatorDetails;
        public String simOperatorDetails;
        public boolean isRoaming;
    }

}
