/*
 * Wraps the app's private preferences file named after the package. init must run before saveLong,
 * which writes asynchronously via apply; later init calls keep the first instance.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
  private static SharedPreferences prefs;

  public static void init(Context context) {
    if (prefs == null) {
      prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
  }

  public static void saveLong(String key, long value) {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong(key, value);
    editor.apply();
  }
}
