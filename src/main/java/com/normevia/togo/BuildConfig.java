package com.normevia.togo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
