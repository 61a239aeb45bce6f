// Stand-in for the Play licensing library's ServerManagedPolicy. It keeps no stored responses and
// has no decision logic: the stand-in LicenseChecker refuses every check on its own.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
