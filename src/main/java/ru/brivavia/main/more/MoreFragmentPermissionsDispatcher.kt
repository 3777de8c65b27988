/*
 * Runs the fragment's QR code action only with camera permission: it runs at once if the
 * permission is already held, otherwise it requests it, and the result callback runs it only when
 * the grants verify.
 */
@file:JvmName("MoreFragmentPermissionsDispatcher")

package ru.brivavia.main.more

import android.Manifest

import permissions.dispatcher.PermissionUtils

private const val REQUEST_OPENQRCODE = 8

private val PERMISSION_OPENQRCODE = arrayOf(Manifest.permission.CAMERA)

fun MoreFragment.openQRCodeWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *PERMISSION_OPENQRCODE)) {
        openQRCode()
    } else {
        requestPermissions(PERMISSION_OPENQRCODE, REQUEST_OPENQRCODE)
    }
}


fun MoreFragment.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {

    when (requestCode) {
        // Request code 8 ties this result to the request above; other codes and denials do
        // nothing.
        REQUEST_OPENQRCODE -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                openQRCode()
            }
        }
    }
}
