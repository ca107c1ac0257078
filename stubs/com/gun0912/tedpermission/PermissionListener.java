// Stand-in for TedPermission's listener (com.gun0912.tedpermission.PermissionListener); the library's
// core artifact is not served. Written from the app's calls. Java, because the app's Kotlin code
// overrides onPermissionDenied with List<String>?, MutableList<String>? and List<String>.
package com.gun0912.tedpermission;

import java.util.List;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
