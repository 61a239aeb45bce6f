// Stand-in for the Play licensing library's AESObfuscator. The stand-in policy stores nothing,
// so this only accepts the constructor arguments; it derives no key and encrypts nothing.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
