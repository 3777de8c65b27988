/*
 * Pairs two People lists, followers and followings, in one immutable value.
 */
package ru.brivavia.users

data class Coworkers(val followers: List<People>, val followings: List<People>)
