/*
 * Holds a possibly null list of posts and an optional loadMoreUrl.
 */
package ru.brivavia.publications

class PostsData (
        val posts: List<Post>?,
        val loadMoreUrl: String?)
