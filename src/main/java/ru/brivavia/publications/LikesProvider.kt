/*
 * Gives the likes logic one way to read any item's current likes record.
 */
package ru.brivavia.publications

interface LikesProvider {
    val itemLikes: Post.Likes
}
