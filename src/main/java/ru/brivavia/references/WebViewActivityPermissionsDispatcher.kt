/*
 * Gates WebViewActivity.requestPermission behind write-external-storage:
 * requestPermissionWithPermissionCheck calls it at once when the permission is held, otherwise
 * asks the system with request code 17. The activity must forward its permission result to
 * onRequestPermissionsResult, which calls requestPermission only when the grants are verified.
 */
@file:JvmName("WebViewActivityPermissionsDispatcher")

package ru.brivavia.references

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private val PERMISSION_REQUESTPERMISSION = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")

private const val REQUEST_REQUESTPERMISSION = 17

fun WebViewActivity.requestPermissionWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_REQUESTPERMISSION)) {
        requestPermission()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_REQUESTPERMISSION, REQUEST_REQUESTPERMISSION)
    }
}

fun WebViewActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        // Results for any other request code are ignored.
        REQUEST_REQUESTPERMISSION -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                requestPermission()
            }
        }
    }
}
