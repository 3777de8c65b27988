// Stand-in for PermissionsDispatcher's runtime part, which no registry serves: the permission
// checks that the project's hand-written dispatchers call, asked of the system.
package permissions.dispatcher

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * A permission request kept while the system dialog is open; grant runs the guarded action.
 */
interface PermissionRequest {
    fun proceed()
    fun cancel()
}

interface GrantableRequest : PermissionRequest {
    fun grant()
}

object PermissionUtils {

    /**
     * True when every result is PERMISSION_GRANTED; no results (a cancelled dialog) is false.
     */
    @JvmStatic
    fun verifyPermissions(vararg grantResults: Int): Boolean =
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

    @JvmStatic
    fun hasSelfPermissions(context: Context, vararg permissions: String): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * True when the system would show a rationale for any of the permissions.
     */
    @JvmStatic
    fun shouldShowRequestPermissionRationale(activity: Activity, vararg permissions: String): Boolean =
        permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }

    @JvmStatic
    fun shouldShowRequestPermissionRationale(fragment: Fragment, vararg permissions: String): Boolean =
        permissions.any { fragment.shouldShowRequestPermissionRationale(it) }
}
