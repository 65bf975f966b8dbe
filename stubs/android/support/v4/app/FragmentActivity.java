/*
 * Stand-in for the old Android support library's FragmentActivity, which Maven Central doesn't
 * serve. Glide 3.8.0 names it in overloads of Glide.with and checks for it at run time; no screen
 * of the app is one, so an empty class is all it needs. See README, "stubs/".
 */
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
