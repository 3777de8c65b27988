/*
 * Holds a page of group users and a nullable URL for loading more.
 */
package ru.brivavia.group

import ru.brivavia.users.User

class GroupParticipants(val users:List<User>,val loadMoreUrl:String?)
