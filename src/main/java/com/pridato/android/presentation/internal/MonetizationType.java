package com.pridato.android.presentation.internal;

/**
 * Only these two tiers exist.
 */
public enum MonetizationType {
    PRO, FREE
}
