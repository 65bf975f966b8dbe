/*
 * Stand-in for the old Android support library's FragmentActivity, which Maven Central doesn't
 * serve. Glide 3.8.0 names it in overloads of Glide.with and checks for it at run time; no screen
 * of the app is one, so an empty Activity is all it needs (Glide passes it on as an Activity, so
 * the verifier needs that supertype). See README, "stubs/".
 */
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
