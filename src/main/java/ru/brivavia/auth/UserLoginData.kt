/*
 * Pairs a net address with a login, plus a DEFAULT text constant.
 */
package ru.brivavia.auth

class UserLoginData(val netAddress: String, val login: String){
    companion object {
        const val DEFAULT = "{netAddress: \"\", login:\"\"}"
    }
}
