/*
 * Checks that chats survive the text form the chat screens pass between themselves. One fixed
 * server answer is parsed with Gson into a ChatModel. The first test turns that model into text
 * and back. The second sends a list of two chats as text and reads it back through
 * ChatModelListTypeToken.
 */
package ru.brivavia.messenger

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.brivavia.chat.chats.ChatModelListTypeToken
import ru.brivavia.network.response.chat.ChatResponse

/**
 * A chat travels between the chat screens as ChatModel.toString() in an Intent, and forwarded chats
 * as the text of an ArrayList of them.
 */
@RunWith(RobolectricTestRunner::class)
class ChatModelTest {

    /**
     * trimMargin strips each line's leading spaces and its margin bar, leaving one JSON object
     * that holds two users and one admin.
     */
    private val answer = """{"status":"ok","data":{"id":12,"title":"Проект","photo":null,"is_in_chain":true,
        |"settings":{"editable_messages":true},"admins":[7],
        |"users":[{"id":7,"full_name":"Анна Петрова","full_name_short":"Анна П."},
        |{"id":9,"full_name":"Иван Сидоров","full_name_short":"Иван С."}]}}""".trimMargin()

    @Test
    fun chatFromTheServerComesBackFromItsIntentText() {
        val chat = Gson().fromJson(answer, ChatResponse::class.java).chat!!

        // The model's own toString is the input to fromString, as it would be when read from an
        // Intent.
        val back = ChatModel.fromString(chat.toString())

        assertEquals(12L, back.id)
        assertEquals("Проект", back.title)
        assertNull(back.photo)
        assertTrue(back.isInChain)
        // The nested editable_messages flag must come back under settings; the double bang fails
        // the test if settings is lost.
        assertTrue(back.settings!!.isMessagesEditable)
        assertEquals(listOf(7L), back.adminsList)
        assertEquals(listOf(7L, 9L), back.users.map { it.id })
        assertEquals("Иван Сидоров", back.users[1].fullName)
        // Writing the restored model again must give the same text, so the round trip neither
        // loses nor adds fields.
        assertEquals(chat.toString(), back.toString())
    }

    @Test
    fun forwardedChatsListIsReadBackWithItsTypeToken() {
        val first = Gson().fromJson(answer, ChatResponse::class.java).chat!!
        // Editing the text changes only the chat id, because the user ids 7 and 9 never read
        // "id":12. It also relies on toString writing the id with no space after the colon.
        val second = ChatModel.fromString(first.toString().replace("\"id\":12", "\"id\":13"))
        second.title = "Второй"

        // ArrayList.toString puts each element's text between brackets, separated by a comma and a
        // space. That is a JSON array as long as each chat's text is JSON.
        val text = arrayListOf(first, second).toString()
        // The type token gives Gson the element type, so the items come back as ChatModel rather
        // than as generic maps.
        val chats: ArrayList<ChatModel> = Gson().fromJson(text, ChatModelListTypeToken().type)

        assertEquals(listOf(12L, 13L), chats.map { it.id })
        assertEquals(listOf("Проект", "Второй"), chats.map { it.title })
    }
}
