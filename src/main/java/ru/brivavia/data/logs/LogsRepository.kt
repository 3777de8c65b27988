/*
 * Sends one log entry to the given url through the logs service and reports only whether the call
 * completed or failed.
 */
package ru.brivavia.data.logs

import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.LogsService
import ru.brivavia.logs.LogsDataSource
import ru.brivavia.network.response.BaseResponse
import java.util.Date

class LogsRepository(
    val rxSchedulers: RxSchedulers
) : LogsDataSource {
    /**
     * Built once, when the repository is constructed, and reused for every log.
     */
    private val logsService = RestApi.createService(LogsService::class.java)
    override fun sendLog(
        priority: Int,
        tag: String,
        message: String,
        date: Date,
        url: String
    ): Completable {
        val request: Single<BaseResponse> = logsService.sendLog(url, priority, tag, message, date)
            .subscribeOn(rxSchedulers.io)
        // fromSingle drops the BaseResponse body and keeps only success or error. The request runs
        // on the io scheduler once subscribed.
        return Completable.fromSingle(request)
    }
}
