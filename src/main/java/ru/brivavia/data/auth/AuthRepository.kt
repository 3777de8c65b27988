/*
 * Persists the current user and the login form data as JSON in the default SharedPreferences, and
 * keeps the user id as a separate long for synchronous reads. Reads are parsed with Gson on the
 * computation scheduler; when no user is stored, the placeholder JSON yields id -1.
 */
package ru.brivavia.data.auth

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import androidx.core.content.edit

import com.google.gson.Gson

import io.reactivex.Completable
import io.reactivex.Single

import ru.brivavia.auth.AuthDataSource
import ru.brivavia.auth.UserLoginData
import ru.brivavia.data.RxSchedulers
import ru.brivavia.users.User

class AuthRepository(context: Context, private val gson: Gson, private val rxSchedulers: RxSchedulers) : AuthDataSource {
	private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

	private companion object {
		@Deprecated("") const val USER_ID = "auth.user_id"
		@Deprecated("") const val USER = "auth.user"
		@Deprecated("") const val USER_LOGIN_DATA = "auth.user_login_data"
	}

	/**
	 * The placeholder user has no login, so with nothing stored this emits false.
	 */
	override fun isLogged(): Single<Boolean> {
		return myUser().map { it.login != null }
	}

	/**
	 * Returns the cached id when it is non-zero. Otherwise it parses the stored user and caches
	 * that id, so with no user saved, -1 is stored and returned on later calls.
	 */
	override fun myUserId(): Long {
		return prefs.getLong(USER_ID, 0L).let { myUserId ->
			return when {
				myUserId != 0L -> myUserId
				else -> {
					gson.fromJson(prefs.getString(USER, "{\"id\": -1}"), User::class.java).id.apply {
						saveUserId(this)
					}
				}
			}
		}
	}

	/**
	 * Passing null removes the user JSON and resets the id to 0, so the next myUserId call derives
	 * the id again.
	 */
	override fun saveUser(me: User?) {
		prefs.edit {
			putString(USER, me?.let { gson.toJson(it) })
			putLong(USER_ID, me ?.id ?: 0L)
		}
	}

	private fun saveUserId(id: Long) {
		prefs.edit {
			putLong(USER_ID, id)
		}
	}

	override fun myUser(): Single<User> {
		return Single.fromCallable {
			gson.fromJson(prefs.getString(USER, "{\"id\": -1}"), User::class.java)
		}.subscribeOn(rxSchedulers.computation)
	}

	/**
	 * The write runs synchronously with commit when the Completable is subscribed, on the caller's
	 * thread.
	 */
	override fun saveUserLoginData(userLoginData: UserLoginData): Completable {
		return Completable.fromCallable {
			prefs.edit().putString(USER_LOGIN_DATA, gson.toJson(userLoginData)).commit()
		}
	}

	override fun getUserLoginData(): Single<UserLoginData> {
		return Single.fromCallable {
			// Without saved data, this yields empty netAddress and login values.
			gson.fromJson(prefs.getString(USER_LOGIN_DATA, "{netAddress: \"\", login:\"\"}"), UserLoginData::class.java)
		}.subscribeOn(rxSchedulers.computation)
	}

}
