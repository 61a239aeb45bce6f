/*
 * Runs a Google Play licence check and reports the outcome to a LicenceCheckingListener. The
 * constructor builds a LicenseChecker with a server-managed policy whose stored data is keyed by
 * SALT, the app's package name and the given device id. doCheck starts a check, and the inner
 * callback forwards allow, deny and error results to the listener. Denials and errors are also
 * recorded in Crashlytics as UnauthorizedAccessException reports.
 */
package com.pridato.android.presentation.internal;

import android.content.Context;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.nio.charset.Charset;

public class LicensingHandler {

    private static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArAawYKCn9gneT2k4hcC4fSC4+0Tbchwehgquy8W7iltI6zAQqaGm03pS772dJZubdxTZr6Y7Cne7QtnTkLZXOiY5zf0mNfo7G1pD8hQIMmxJExDwkHo4Wnc7lG59iQtTo8SdZ6DRph2v/2z++CmrNvtbUvbLJjf3i9kATngnsIj9mm3Hex2jf+y3oE6RRlMXU669TXDwPCumht/KJ6vzCM5u+DChuRMeRx7RiOYmTtu8Eq8MRnBZhB2uWckWlYUc4SIqioFvW2OFw9UZhnOEqIsHVstHcWKMJkb2JOW3DjQqA6RVln7LeuWoUTQs7ElNnvisIijUvlbc5Jn/Mn2WYQIDAQAB";

    /**
     * Built only to be recorded by Crashlytics; no shown code throws it.
     */
    private static class UnauthorizedAccessException extends Exception {
        UnauthorizedAccessException(String msg) {
            super(msg);
        }
    }

    private static final byte[] SALT = "Fybx5vcyluRSHpIhj/aFczxgl9Q=".getBytes(Charset.forName("UTF-8"));

    private final LicenseChecker mChecker;
    private final LicenseCheckerCallback mLicenseCheckerCallback;
    private final LicenceCheckingListener mListener;

    /**
     * Build once, then call doCheck to start a check; the listener must not be null, because the
     * callback calls it without a check.
     */
    public LicensingHandler(Context context, String deviceId, LicenceCheckingListener listener) {
        this.mChecker = new LicenseChecker(
                context, new ServerManagedPolicy(context,
                new AESObfuscator(SALT, context.getPackageName(), deviceId)),
                BASE64_PUBLIC_KEY  // Your public licensing key.
        );
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        mListener = listener;
    }

    public void doCheck() {
        mChecker.checkAccess(mLicenseCheckerCallback);
    }

    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        /**
         * The reason code is ignored when access is allowed; only denials and errors log it.
         */
        public void allow(int reason) {
            mListener.allowed();
        }

        public void dontAllow(int reason) {
            // Records to Crashlytics before notifying, so the report is made even if the listener
            // throws.
            FirebaseCrashlytics.getInstance().recordException(
                    new UnauthorizedAccessException(
                            String.format("A user is not licenced to get access [reason: %s]", reason)));

            mListener.denied();
        }

        public void applicationError(int errorCode) {
            FirebaseCrashlytics.getInstance().recordException(
                    new UnauthorizedAccessException(
                            String.format("An error occurred during licence checking [reason: %s]",
                                    errorCode)));

            mListener.applicationError();
        }
    }

    public interface LicenceCheckingListener {
        void allowed();
        void denied();
        void applicationError();
    }
}
