/*
 * Maps a push type string to the navigator that handles it. The table is built once, when the
 * companion is first used. If the network settings have no apiUrl, private messages go to
 * MessagePushNavigator; otherwise they go to ChatPushNavigator. Any type not in the table,
 * including null, falls back to the shared DefaultPushNavigator, which also serves "none".
 */
package ru.brivavia.firebase.helper

import java.util.HashMap

import ru.brivavia.MainApp
import ru.brivavia.internal.di.Injection

class PushNavigatorFactory {
    companion object {
        private val PARSERS: HashMap<String, AbstractPushNavigator>
        private val DefaultParser = DefaultPushNavigator()
        /**
         * Reassigning this later does not change the map's "goto_privatemessage" entry, which
         * keeps the instance stored at init.
         */
        var messengerNavigator: AbstractPushNavigator

        init {
            val useLocalApi = Injection.provideNetworkSettings(MainApp.instance).apiUrl == null
            messengerNavigator = if (useLocalApi) {
                MessagePushNavigator()
            } else {
                ChatPushNavigator()
            }
            PARSERS = HashMap<String, AbstractPushNavigator>().apply {
                put("added_to_group", GroupMessagePushNavigator())
                put("goto_message", PublicationPushNavigator())
                put("goto_privatemessage", messengerNavigator)
                put("invited_to_group", GroupMessagePushNavigator())
                put("new_follower", NewFollowerPushNavigator())
                put("external_url", UrlPushNavigator())
                put("none", DefaultParser)
            }
        }

        fun create(type: String?): AbstractPushNavigator {
            return if (PARSERS.containsKey(type)) {
                PARSERS[type]!!
            } else DefaultParser
        }

    }


}
