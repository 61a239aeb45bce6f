// Stand-in for the Dexter 2.x permission library's PermissionGrantedResponse; the app only uses
// the type, so it carries nothing.
package com.karumi.dexter.listener;

public final class PermissionGrantedResponse {
    public PermissionGrantedResponse() {
    }
}
