/*
 * Builds device label strings from Android Build fields and finds a non-loopback address of a
 * chosen IP family, reading system state on each call.
 */
package ru.brivavia.device

import android.os.Build

import java.net.NetworkInterface
import java.util.Collections

@Suppress("DEPRECATION")
object DeviceUtils {
    private fun getOsVersion(): String {
        val release = Build.VERSION.RELEASE
        // Prefixes the release unless it already starts with Android or android; for example, 13
        // becomes Android_13.
        return if (release.startsWith("Android") || release.startsWith("android")) {
            release
        } else {
            "Android_$release"
        }
    }
    fun getPhoneModelAndVersion(versionName: String): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL

        // If the model already starts with the manufacturer, only the model is returned and the
        // version parts are dropped; otherwise maker M, model X1, release 13 and 2.0 give
        // M_X1_Android_13_2.0.
        return if (model.startsWith(manufacturer)) {
            model
        } else {
            "${manufacturer}_${model}_${getOsVersion()}_"+versionName
        }
    }

    fun getIPAddress(useIPv4: Boolean): String {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val addrs = Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress) {
                        val sAddr = addr.hostAddress
                        // An address counts as IPv4 when its text has no colon.
                        val isIPv4 = sAddr.indexOf(':') < 0

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr
                        } else {
                            if (!isIPv4) {
                                val delim = sAddr.indexOf('%') // drop ip6 zone suffix
                                return if (delim < 0)
                                    // For example, fe80::1%wlan0 becomes FE80::1.
                                    sAddr.toUpperCase()
                                else
                                    sAddr.substring(0, delim).toUpperCase()
                            }
                        }
                    }
                }
            }
        } catch (ignored: Exception) {
        }

        // Reached when no address matches or the enumeration throws.
        return ""
    }

}
