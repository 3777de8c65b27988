/*
 * Names the publication feeds, pairing each with a numeric id, a display string resource and a
 * canonical name. Ids match the declaration order 0 to 3, so they index straight into feedNames.
 */
package ru.brivavia.publications

import ru.brivavia.MainApp
import ru.kingdom.R

enum class PublicationsType (val id: Int, private val stringId: Int){
    MY(0, R.string.publications_my),
    ALL(1, R.string.publications_all),
    FOLLOWING(2, R.string.publications_following),
    RECOMMENDED(3, R.string.publications_recommended);

    companion object {

        private val DEFAULT = PublicationsType.RECOMMENDED

        /**
         * Scans all values for a matching id; an unknown id, say 7, falls back to RECOMMENDED
         * instead of failing.
         */
        fun parse(id:  Int) : PublicationsType {

            for (type  in PublicationsType.values()) {
                if (type.id == id) {
                    return type
                }
            }

            return DEFAULT
        }

        /**
         * Must stay in the same order as the constants, since lookups go both ways by index; it is
         * a var, so reassigning it changes every canonical name.
         */
        var feedNames: Array<String> = arrayOf("My", "AllPublic", "Following", "Recommended")

        fun getByCanonicalName(name: String): PublicationsType {
            // Unknown names give index -1 and throw.
            return PublicationsType.values()[feedNames.indexOf(name)]
        }

    }

    /**
     * Display text is read from the app's resources on each call, so it follows the current
     * locale.
     */
    override fun toString(): String {
        return MainApp.instance.getString(stringId);
    }

    /**
     * Uses id as the index, e.g. FOLLOWING with id 2 gives "Following".
     */
    fun toCanonicalName():String{
        return PublicationsType.feedNames[id]
    }
}
