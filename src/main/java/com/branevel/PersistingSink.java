/*
 * Parses a response body into a PackageIndex and saves it through persistence, returning whether
 * that worked.
 */
package com.branevel;

import com.branevel.core.Exceptions.CaughtExceptionManager;

abstract class PersistingSink extends AbstractConfigSync {
    @Override
    final boolean handleResponseBody(byte[] bArr) {
        try {
            PackageIndex packageIndex = new PackageIndex(bArr);
            persistence.save(packageIndex);
            return true;
        } catch (Throwable th) {
            CaughtExceptionManager.handleException(th);
            return false;
        }
    }
}
