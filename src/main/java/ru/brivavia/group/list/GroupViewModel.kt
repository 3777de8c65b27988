/*
 * Immutable list item for one group; the presenter reads its id for navigation and its nullable
 * imageUrl for prefetching.
 */
package ru.brivavia.group.list

/**
 * Only isJoinedByCurrentUser has a default, false.
 */
data class GroupViewModel(val id: Long,
                          val description: String?,
                          val title: String?,
                          val imageUrl: String?,
                          val alias: String,
                          val isOfficial: Boolean,
                          val subscribersCount: Int,
                          val isJoinedByCurrentUser: Boolean = false,
                          val ableToCreatePost: Boolean,
                          val isHidden: Boolean)
