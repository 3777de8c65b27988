/*
 * Checks LikesProcessor.proceedLikeChange on a bare item holding a Likes value. A like appends the
 * current user and raises the count, and an unlike drops only that user and lowers it. The current
 * user is parsed by Gson from a snake_case JSON literal, and the tests run under Robolectric.
 */
package ru.brivavia.publications

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.brivavia.users.User

@RunWith(RobolectricTestRunner::class)
class LikesProcessorTest {

    private val me: User = Gson().fromJson(
        """{"id": 7, "full_name": "Анна Петрова", "main_alias": "anna",
           "avatar": {"thumb": "t.png", "thumbX2": "t2.png"}, "photolayer_url": "layer.png"}""",
        User::class.java)

    /**
     * Builds a liker where only the id matters; the name becomes "user <id>" and the alias
     * "u<id>".
     */
    private fun liker(id: Long) = Post.UserShortInfo(id, "user $id", null, null, "u$id", null)

    /**
     * Minimal LikesProvider, so the processor gets a Likes value without a real post.
     */
    private class Item(override val itemLikes: Post.Likes) : LikesProvider

    @Test
    fun likeAddsMeAndCountsOneMore() {
        val item = Item(Post.Likes(1, listOf(liker(3))))

        val likes = LikesProcessor.proceedLikeChange(me, item, isLikedByMe = true)

        assertEquals(2L, likes.count)
        // Id 7, the current user, lands after the existing liker 3, so a like appends to the list.
        assertEquals(listOf(3L, 7L), likes.users.map { it.id })
        assertEquals(Post.UserShortInfo(7, "Анна Петрова", "t.png", "t2.png", "anna", "layer.png"), likes.users[1])
        assertTrue(LikesProcessor.isLikedByMe(7, Item(likes)))
        // The item's own likes are left as they were.
        assertEquals(1, item.itemLikes.users.size)
    }

    @Test
    fun unlikeRemovesOnlyMeAndCountsOneLess() {
        // The count of 3 and the middle liker 7 are chosen so an unlike must give a count of 2 and
        // keep 3 and 9 in order.
        val item = Item(Post.Likes(3, listOf(liker(3), liker(7), liker(9))))

        val likes = LikesProcessor.proceedLikeChange(me, item, isLikedByMe = false)

        assertEquals(2L, likes.count)
        assertEquals(listOf(3L, 9L), likes.users.map { it.id })
        assertFalse(LikesProcessor.isLikedByMe(7, Item(likes)))
    }
}
