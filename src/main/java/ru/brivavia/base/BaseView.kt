/*
 * Contract for screens that show a loading dialog and errors.
 */
package ru.brivavia.base

interface BaseView {
    fun showLoadingDialog(message: String? = null)
    fun dismissLoadingDialog()
    fun showError(message: String)
}
