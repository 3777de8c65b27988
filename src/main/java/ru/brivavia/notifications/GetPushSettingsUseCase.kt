/*
 * Use case that returns the push settings straight from the data source. The empty Params class
 * carries nothing, and the argument is ignored, so null is accepted.
 */
package ru.brivavia.notifications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class GetPushSettingsUseCase(
    private val networkGateway: NotificationsDataSource
) : SingleUseCase<PushSettings, GetPushSettingsUseCase.Params?>() {

    class Params

    override fun execute(parameters: Params?): Single<PushSettings> =
            networkGateway.getPushSettings()

}
