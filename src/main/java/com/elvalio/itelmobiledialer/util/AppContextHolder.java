/*
 * Holds one static Context for resolving string resources from anywhere; before setContext or
 * after clearContext, getString returns an empty string.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;

public class AppContextHolder {
  private static Context appContext;

  public static String getString(int resId) {
    if (appContext != null) {
      return appContext.getString(resId);
    }
    return "";
  }

  public static void setContext(Context context) {
    appContext = context;
  }

  public static void clearContext() {
    appContext = null;
  }
}
