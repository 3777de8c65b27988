package ru.brivavia.network.response.events

import java.util.ArrayList

import ru.brivavia.events.YearEvents
import ru.brivavia.network.response.BaseResponse

/**
 * Base response whose data field holds a list of YearEvents parsed by Gson.
 */
class EventTimeResponse : BaseResponse() {
    lateinit var data: ArrayList<YearEvents>
}
