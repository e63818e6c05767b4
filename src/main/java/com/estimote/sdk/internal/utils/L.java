/*
 * Static wrappers over android.util.Log that write every message under one shared tag, so the
 * library's output can be filtered by that tag.
 */
package com.estimote.sdk.internal.utils;

import android.util.Log;

/**
 * The library's logging, under one tag.
 */
public final class L {

  private static final String TAG = "BeaconSDK";

  private L() {
  }

  public static void v(String message) {
    Log.v(TAG, message);
  }

  public static void d(String message) {
    Log.d(TAG, message);
  }

  public static void i(String message) {
    Log.i(TAG, message);
  }

  public static void w(String message) {
    Log.w(TAG, message);
  }

  public static void e(String message) {
    Log.e(TAG, message);
  }

  public static void e(String message, Throwable throwable) {
    Log.e(TAG, message, throwable);
  }
}
