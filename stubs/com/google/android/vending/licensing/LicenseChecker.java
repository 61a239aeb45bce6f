// Stand-in for the Play licensing library's LicenseChecker. There is no licence server here: no
// network, no service binding, no key handling. checkAccess always refuses, synchronously on the
// calling thread, by calling dontAllow with the "not licensed" reason code.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    /** Reason code passed with the refusal; the app only logs it. */
    private static final int NOT_LICENSED = 1;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }
}
