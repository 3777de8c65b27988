package ru.brivavia.logs

import io.reactivex.Completable
import java.util.Date

/**
 * Datasource contract for sending logs.
 */
interface LogsDataSource {

	/**
	 * The result is a Completable, so callers get only success or failure, not a response value.
	 */
	fun sendLog(priority: Int, tag: String, message: String, date: Date, url: String): Completable

}
