package ru.brivavia.network.response.events

import java.util.ArrayList

import ru.brivavia.events.Event
import ru.brivavia.network.response.BaseResponse

/**
 * Base response whose data field holds the list of events that Gson parses.
 */
class EventResponse : BaseResponse() {
    lateinit var data: ArrayList<Event>
}
