// Stand-in for PermissionsDispatcher's annotations, which no registry serves. The project writes
// its *PermissionsDispatcher.kt files by hand, so these only mark the methods for the reader.
package permissions.dispatcher

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RuntimePermissions

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class NeedsPermission(vararg val value: String)

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class OnPermissionDenied(vararg val value: String)

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class OnNeverAskAgain(vararg val value: String)
