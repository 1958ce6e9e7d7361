package com.tellenia.android.snapp;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
