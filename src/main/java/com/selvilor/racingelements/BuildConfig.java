package com.selvilor.racingelements;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
