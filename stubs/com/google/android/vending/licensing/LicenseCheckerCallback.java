// Stand-in for the Play licensing library's LicenseCheckerCallback; the three callbacks the app
// implements. Reasons and error codes are plain ints.
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
