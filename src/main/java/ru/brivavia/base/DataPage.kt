/*
 * One page of items plus whether another page can be requested.
 */
package ru.brivavia.base

class DataPage<out T>(val data: List<T>, val hasMore: Boolean)
