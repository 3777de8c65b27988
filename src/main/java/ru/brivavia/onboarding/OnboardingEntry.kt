/*
 * Holds a fixed, ordered list of release notes, each with string, drawable and color resources and
 * a release number. getAvailableEntries returns the entries with a release number above a given
 * last-seen version, oldest first.
 */
package ru.brivavia.onboarding

import ru.brivavia.utils.ThemeManager
import ru.kingdom.R

import timber.log.Timber

/**
 * class for representation of onboarding entry
 */
class OnboardingEntry(val title: Int, val description: Int, val icon: Int, val color: Int, val release: Int) {
    companion object {
        private val CROSS_AUTH: OnboardingEntry = OnboardingEntry(
            R.string.release_crossauth_title,
            R.string.release_crossauth_description,
            R.drawable.release_crossauth,
            ThemeManager.accentColor,
            122
        )

        private val OFFLINE_MODE: OnboardingEntry = OnboardingEntry(
            R.string.release_offline_title,
            R.string.release_offline_description,
            R.drawable.release_offline,
            ThemeManager.accentColor,
            123
        )

        private val NOTIFICATIONS_BLOCK: OnboardingEntry = OnboardingEntry(
            R.string.release_notifications_title,
            R.string.release_notifications_description,
            R.drawable.release_notifications,
            ThemeManager.accentColor,
            134
        )

        private val ALL_RELEASES = listOf(
            CROSS_AUTH,
            OFFLINE_MODE,
            NOTIFICATIONS_BLOCK
        )

        /**
         * contains list of all release entries generated for displaying on onboarding
         * @param lastSeenVersion app version of last viewed onboarding screen
         * @return list of release entries since last version
         */
        fun getAvailableEntries(lastSeenVersion: Int) : List<OnboardingEntry> {
            Timber.i("Last seen version: $lastSeenVersion")
            val availableFeatures = ALL_RELEASES
            return if(availableFeatures.isEmpty())
                listOf()
            else {
                // The scan starts past the last element and walks backward, because it depends on
                // ALL_RELEASES being sorted by ascending release.
                val iterator = availableFeatures.listIterator(availableFeatures.size)
                while (iterator.hasPrevious()) {
                    val feature = iterator.previous()
                    // At the first entry already seen, next() steps back over it, so nextIndex
                    // lands just after it. If no entry matches, the iterator stops at index 0 and
                    // every entry is returned.
                    if (feature.release <= lastSeenVersion) {
                        iterator.next()
                        break
                    }
                }
                // Example with lastSeenVersion 123: 134 is skipped, 123 matches, and nextIndex
                // becomes 2, giving 3 - 2 = 1. Only NOTIFICATIONS_BLOCK is returned. With 0 all
                // three are returned, and with 200 none are.
                val desiredSize = availableFeatures.size - iterator.nextIndex()
                if (desiredSize == 0)
                    return listOf()
                val result = ArrayList<OnboardingEntry>(desiredSize)
                while (iterator.hasNext()) {
                    result.add(iterator.next())
                }
                result
            }
        }
    }
}
