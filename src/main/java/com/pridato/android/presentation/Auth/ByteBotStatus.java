/*
 * Outcomes of a license check, passed to ByteBotCallback.onResults.
 */
package com.pridato.android.presentation.Auth;

public enum ByteBotStatus {
    ACTIVE,
    NO_LICENSE,
    /**
     * Also reported when the status is missing or unrecognised.
     */
    STATUS_UNDEFINED
}
