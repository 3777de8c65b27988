/*
 * Maps raw search result groups to their model counterparts. Each item is converted with the
 * toModel mappers imported from the files, group, publications, topics and users packages, and the
 * count is passed through unchanged. Files and wikis both become DocResults: each raw item is
 * wrapped in a DocResponse, so one document mapper converts both kinds.
 */
@file:JvmName("SearchRepositoryKt")

package ru.brivavia.data.search

import ru.brivavia.data.files.toModel
import ru.brivavia.data.group.toModel
import ru.brivavia.data.publications.toModel
import ru.brivavia.data.topics.toModel
import ru.brivavia.data.users.toModel
import ru.brivavia.network.response.files.DocResponse
import ru.brivavia.network.response.search.DocResults
import ru.brivavia.network.response.search.GroupResults
import ru.brivavia.network.response.search.RawFileResults
import ru.brivavia.network.response.search.RawGroupResults
import ru.brivavia.network.response.search.RawTagResults
import ru.brivavia.network.response.search.RawUserItemResults
import ru.brivavia.network.response.search.RawUserResults
import ru.brivavia.network.response.search.RawWikiResults
import ru.brivavia.network.response.search.TagResults
import ru.brivavia.network.response.search.UserItemResults
import ru.brivavia.network.response.search.UserResults

fun RawUserItemResults.toModel(): UserItemResults = UserItemResults(
    items = items.map { it.toModel() },
    count = count
)

fun RawUserResults.toModel(): UserResults = UserResults(
    items = items.map { it.toModel() },
    count = count
)

fun RawGroupResults.toModel(): GroupResults = GroupResults(
    items = items.map { it.toModel() },
    count = count
)

fun RawTagResults.toModel(): TagResults = TagResults(
    items = items.map { it.toModel() },
    count = count
)

/**
 * A file item goes in the third DocResponse slot with type "File", and the second and fourth slots
 * stay null.
 */
fun RawFileResults.toModel(): DocResults = DocResults(
    items = items.map { DocResponse("File", null, it, null).toModel() },
    count = count
)

/**
 * A wiki item goes in the fourth slot with type "Wiki", mirroring the file case so the same
 * DocResponse mapper handles it.
 */
fun RawWikiResults.toModel(): DocResults = DocResults(
    items = items.map { DocResponse("Wiki", null, null, it).toModel() },
    count = count
)
