// Stand-in: a small working replacement for the DexGuard runtime's DebugDetector (a commercial library that
// cannot be had here). Each check returns its argument when nothing is detected and another value when it is.
package com.branevel.guardsquare.dexguard.runtime.detection;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Debug;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public final class DebugDetector {
    private static final String DEBUG_CERTIFICATE = "CN=Android Debug,O=Android,C=US";

    private DebugDetector() {
    }

    public static int isDebuggable(Context context, int value) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? ~value : value;
    }

    public static int isDebuggerConnected(int value) {
        return Debug.isDebuggerConnected() ? ~value : value;
    }

    public static int isSignedWithDebugKey(Context context, int value) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (Signature signature : info.signatures) {
                X509Certificate certificate = (X509Certificate) factory
                        .generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                if (DEBUG_CERTIFICATE.equals(certificate.getSubjectX500Principal().getName())) {
                    return ~value;
                }
            }
        } catch (Exception e) {
            // unknown signature: not detected
        }
        return value;
    }
}
