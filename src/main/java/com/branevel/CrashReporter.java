package com.branevel;

import android.content.Context;
import android.os.Build;

import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.Exceptions.SelectiveExceptionHandler;
import com.branevel.core.log.ILogger;
import com.branevel.core.log.Logger;
import com.branevel.core.storage.ISharedPreferences;
import com.branevel.core.util.ReportHelper;
import org.json.JSONException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class CrashReporter {
    static {
        initKeys();
    }

    private static final ILogger logger = new Logger();

    private static String versionCode = null;
    private static String versionName = null;
    private static String appId = null;
    private static String osVersion = null;
    private static String deviceModel = null;
    private static String deviceManufacturer = null;

    private static CrashReporter instance = null;

    private ISharedPreferences preferences;

    private String appKey;
    private boolean reportingEnabled = false;
    private boolean started = false;

    private SelectiveExceptionHandler.Listener uncaughtListener = new SelectiveExceptionHandler.Listener() {
        private final long listenerKey = -7553816712634353061L;
        private final char[] listenerChars = {};

        @Override
        public final void traceUncaughtException(Thread thread, Throwable throwable) {
            try {
                Map<String, Object> report = buildReportMap(throwable);
                try {
                    Object reportDocument = ReportHelper.to(report);
                    decodeListenerString(36, '\u59f3', 0).intern();
                    reportDocument.toString();
                    if (CrashReporter.this.reportingEnabled && CrashReporter.reportSender != null) {
                        CrashReporter.reportSender.storeEntry(reportDocument.toString(), CrashReporter.this.appKey);
                    } else {
                        // Without a stored report the crash goes to the caught-exception channel instead
                        decodeListenerString(45, '\0', 36).intern();
                        String message = decodeListenerString(34, '\ueb14', 81).intern();
                        Exception exception;
                        try {
                            exception = Exception.class.getDeclaredConstructor(String.class, Throwable.class).newInstance(message, throwable);
                        } catch (Throwable reflectionError) {
                            if (reflectionError.getCause() != null) {
                                throw reflectionError.getCause();
                            }
                            throw reflectionError;
                        }
                        CaughtExceptionManager.handleException(exception);
                    }
                    if (CrashReporter.this.contextRef != null && CrashReporter.this.contextRef.get() != null) {
                        decodeListenerString(61, '\u8f30', 115).intern();
                    }
                    Thread.sleep(1500L);
                } catch (JSONException exception) {
                    try {
                        CaughtExceptionManager.handleException(exception);
                        decodeListenerString(33, '\0', 176).intern();
                    } catch (Throwable handlingError) {
                        CrashReporter.recordLaunch(CrashReporter.this);
                        throw handlingError;
                    }
                    CrashReporter.recordLaunch(CrashReporter.this);
                    return;
                } catch (OutOfMemoryError error) {
                    try {
                        CaughtExceptionManager.handleException(error);
                        decodeListenerString(33, '\0', 176).intern();
                    } catch (Throwable handlingError) {
                        CrashReporter.recordLaunch(CrashReporter.this);
                        throw handlingError;
                    }
                    CrashReporter.recordLaunch(CrashReporter.this);
                    return;
                } catch (Throwable failure) {
                    CrashReporter.recordLaunch(CrashReporter.this);
                    throw failure;
                }
                CrashReporter.recordLaunch(CrashReporter.this);
            } catch (Throwable failure) {
                decodeListenerString(33, '\0', 176).intern();
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }

        // Decodes an obfuscated string from this listener's character table.
        private String decodeListenerString(int length, char mask, int startIndex) {
            char[] chars = new char[length];
            for (int i = 0; i < length; i++) {
                chars[i] = (char) ((int) ((listenerChars[startIndex + i] ^ (((long) i) * listenerKey)) ^ ((long) mask)));
            }
            return new String(chars);
        }
    };
    private SelectiveExceptionHandler exceptionHandler;
    private static RequestCache reportSender;
    private Set<String> packageNames;
    private WeakReference<Context> contextRef;

    private CrashReporter(Context context) {
        if (reportSender == null) {
            try {
                reportSender = new RequestCache(context, decodeString(3, '\u0000', 0).intern());
            } catch (RuntimeException exception) {
                decodeString(10, '\u2a1e', 3).intern();
            }
        }
        this.packageNames = new HashSet();
        this.packageNames.add(getClass().getPackage().getName());
        this.packageNames.add(decodeString(23, '\u728c', 13).intern());
        this.contextRef = new WeakReference(context.getApplicationContext());
        try {
            Object pkgManager = Class.forName(decodeString(23, '\u0000', 91).intern()).getMethod(decodeString(17, '\u0000', 114).intern(), new Class[0]).invoke(context, new Object[0]);
            Object pkg = Class.forName(decodeString(23, '\u0000', 91).intern()).getMethod(decodeString(14, '\u0000', 131).intern(), new Class[0]).invoke(context, new Object[0]);
            Object pkgInfo = Class.forName(decodeString(33, '\u0bca', 145).intern()).getMethod(decodeString(14, '\u68cd', 178).intern(), new Class[]{String.class, Integer.TYPE}).invoke(pkgManager, new Object[]{pkg, Integer.valueOf(0)});
            try {
                appId = (String) Class.forName(decodeString(30, '\u0000', 192).intern()).getField(decodeString(11, '\uc15d', 222).intern()).get(pkgInfo);
                versionCode = Class.forName(decodeString(30, '\u0000', 192).intern()).getField(decodeString(11, '\u0000', 233).intern()).getInt(pkgInfo) + "";
                versionName = (String) Class.forName(decodeString(30, '\u0000', 192).intern()).getField(decodeString(11, '\u0000', 244).intern()).get(pkgInfo);
                osVersion = Build.VERSION.RELEASE;
                deviceModel = Build.MODEL;
                deviceManufacturer = Build.MANUFACTURER;
            } catch (Throwable exception) {
                decodeString(29, '\ue3a0', 36).intern();
            }
            return;
        } catch (Throwable exception) {
            decodeString(29, '\ue3a0', 36).intern();
        }
    }

    final boolean isStarted() {
        return this.started;
    }

    static CrashReporter getInstance(Context context) {
        if (instance == null) {
            instance = new CrashReporter(context);
        }
        return instance;
    }

    final void loadConfig(ConfigNode config) {
        try {
            if (!config.containsKey(decodeString(3, '\ua111', 65).intern())) {
                return;
            }
            this.reportingEnabled = config.getInteger(decodeString(3, '\ua111', 65).intern()).intValue() == 1;
        } catch (Throwable exception) {
            decodeString(16, '\u9a95', 68).intern();
            CaughtExceptionManager.handleException(exception);
        }
    }

    final void setPreferences(ISharedPreferences preferences) {
        this.preferences = preferences;
    }

    final void start(Labeled labeled) {
        if (!this.started) {
            try {
                this.appKey = new StringBuilder().append(labeled.getLabel()).append(labeled.getUrl()).toString();
                this.exceptionHandler = new SelectiveExceptionHandler(this.uncaughtListener, this.packageNames);
                this.started = true;
            } catch (Throwable exception) {
                decodeString(7, '\u0000', 84).intern();
            }
        }
    }

    private static Map<String, Object> buildReportMap(Throwable throwable) {
        Map<String, Object> map = new HashMap();
        try {
            StringWriter writer = new StringWriter();
            throwable.printStackTrace(new PrintWriter(writer));
            map.put(decodeString(4, '\u0000', 323).intern(), new Date());
            map.put(decodeString(7, '\uefbb', 327).intern(), appId);
            map.put(decodeString(10, '\u3f08', 334).intern(), writer.toString());
            map.put(decodeString(12, '\u0000', 344).intern(), versionCode);
            map.put(decodeString(8, '\u0000', 356).intern(), versionName);
            map.put(decodeString(2, '\u744a', 364).intern(), osVersion);
            map.put(decodeString(4, '\u0000', 366).intern(), deviceManufacturer);
            map.put(decodeString(5, '\u0000', 370).intern(), deviceModel);
            map.put(decodeString(4, '\u5448', 375).intern(), UUID.randomUUID().toString());
            map.put(decodeString(3, '\u2fa8', 379).intern(), ErrorReporter.getInstance().getAndroidId());
            String protocolKey = decodeString(11, '\u1cde', 382).intern();
            ErrorReporter.getInstance();
            map.put(protocolKey, GeneratedProtocolConstants.getProtocolVersion());
        } catch (Exception exception) {
            decodeString(18, '\u0000', 393).intern();
        }
        return map;
    }

    // Stores the crash time and increments the stored crash counter.
    static void recordLaunch(CrashReporter appDescriptor) {
        if (appDescriptor.preferences == null) {
            return;
        }
        appDescriptor.preferences.putLongValue(decodeString(7, '\u0000', 255).intern(), System.currentTimeMillis());
        int numSeps = appDescriptor.preferences.getInt(decodeString(8, '\u0000', 262).intern(), Integer.valueOf(0)).intValue();
        decodeString(53, '\u0000', 270).intern();
        String.valueOf(numSeps);
        appDescriptor.preferences.putIntValue(decodeString(8, '\u0000', 262).intern(), numSeps + 1);
        appDescriptor.preferences.commitAllValues();
    }

    private static long decodeKey;
    private static char[] decodeChars;

    // Decodes an obfuscated string from the class's character table.
    private static String decodeString(int length, char mask, int startIndex) {
        char[] chars = new char[length];
        int i = 0;
        while (i < length) {
            chars[i] = (char) ((int) ((decodeChars[i + startIndex] ^ (((long) i) * decodeKey)) ^ ((long) mask)));
            i++;
        }
        return new String(chars);
    }

    static void initKeys() {
        decodeKey = 1725260144360767859L;
        decodeChars = new char[]{};
    }
}
