/*
 * Stand-in for the outside runtime-permission helper (com.iftalab runtimepermission), which no
 * registry serves: the callback its requests answer. See README, "Permission helper".
 */
package permission;

/** Told once whether the permissions a PermissionRequestBuilder asked for were granted. */
public interface PermissionCallback {

    void onPermissionGranted();

    void onPermissionDenied();
}
