/*
 * Groups CommentsMode, whose mode holds each constant's string value.
 */
package ru.brivavia.publications

object Publication{

    enum class CommentsMode(val mode: String){
        ALL("All"),
        LAST_PAGE("LastPage")
    }
}
