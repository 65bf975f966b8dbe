/*
 * Stand-in for the old Android support library's Fragment, which Maven Central doesn't serve.
 * Glide 3.8.0 (the image loader SplashImageManager uses) names it in overloads of Glide.with and
 * checks for it at run time; the app hands Glide no support-library fragment, so an empty class
 * is all it needs. See README, "stubs/".
 */
package android.support.v4.app;

public class Fragment {
}
