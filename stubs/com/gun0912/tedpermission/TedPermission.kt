// Stand-in for TedPermission (com.gun0912.tedpermission.TedPermission); the library's core artifact is
// not served. Small working replacement written from the app's calls: check() asks the platform
// whether each permission is granted and reports the outcome to the listener. It does NOT show the
// system permission request, nor the denied message: permissions must already be granted (or not).
package com.gun0912.tedpermission

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class TedPermission private constructor(private val context: Context) {
    private var listener: PermissionListener? = null
    private var permissions: Array<out String> = emptyArray()

    fun setPermissionListener(listener: PermissionListener): TedPermission {
        this.listener = listener
        return this
    }

    /** Kept for the call form only: the stand-in shows no dialog, so the message is not shown. */
    fun setDeniedMessage(deniedMessage: String): TedPermission = this

    fun setPermissions(vararg permissions: String): TedPermission {
        this.permissions = permissions
        return this
    }

    /** onPermissionGranted() when every permission is granted, else onPermissionDenied(the denied ones). */
    fun check() {
        val denied = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (denied.isEmpty()) listener?.onPermissionGranted() else listener?.onPermissionDenied(denied)
    }

    companion object {
        @JvmStatic
        fun with(context: Context): TedPermission = TedPermission(context)
    }
}
