/*
 * Declares an empty final class with no fields or methods.
 */
package com.pridato.android.presentation.di;

public final class DatabaseUpgradeHelper$$ExternalSyntheticBackport0 {
}
