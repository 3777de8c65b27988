/*
 * Builds invite texts from string resources, each wrapped in a Single so the resource lookup runs
 * when subscribed; the chat invite embeds the chat URL that getChatUrl formats from the network
 * settings' base URL.
 */
package ru.brivavia.chat.utils

import android.content.Context

import io.reactivex.Single

import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.internal.di.Injection
import ru.kingdom.R

object SmsModel {

    fun getSmsInviteMessage(context: Context) : Single<String> {
        return Single.fromCallable {
            context.getString(R.string.send_invite_sms)
        }
    }
    fun getChatInviteMessage(context: Context): Single<String>{
        // Settings are read at call time, not on subscription, and baseUrl must be non-null here.
        val networkSettings: NetworkSettings = Injection.provideNetworkSettings(context)
         return Single.fromCallable {
            context.getString(R.string.send_invite_private_message, getChatUrl(context, networkSettings.baseUrl!!))
        }


    }

    fun getChatUrl(context: Context, network : String) : String{
        return context.getString(R.string.send_invite_chat_url, network)
    }
}
