/*
 * Subclasses Gson's TypeToken so the full type ArrayList<ChatModel> can be read at runtime.
 */
package ru.brivavia.chat.chats

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

import ru.brivavia.messenger.ChatModel

internal class ChatModelListTypeToken : TypeToken<ArrayList<ChatModel>>()
