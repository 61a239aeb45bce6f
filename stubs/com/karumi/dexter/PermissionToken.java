// Stand-in for the Dexter 2.x permission library's PermissionToken, which no served version has
// in this form; only the two calls the app makes. The stand-in Dexter never hands one out
// (it never asks for a rationale).
package com.karumi.dexter;

public interface PermissionToken {
    void continuePermissionRequest();

    void cancelPermissionRequest();
}
