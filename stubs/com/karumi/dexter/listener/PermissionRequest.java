// Stand-in for the Dexter 2.x permission library's PermissionRequest; the app only uses the type
// (as a callback parameter), so it carries nothing.
package com.karumi.dexter.listener;

public final class PermissionRequest {
    private PermissionRequest() {
    }
}
