package com.pridato.android;

import com.pridato.android.presentation.internal.MonetizationType;

/**
 * Build values of the free flavour's release build.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pridato.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "free";
  public static final int VERSION_CODE = 204;
  public static final String VERSION_NAME = "2025.2";
  public static final MonetizationType MONETIZATION_TYPE = MonetizationType.FREE;
}
