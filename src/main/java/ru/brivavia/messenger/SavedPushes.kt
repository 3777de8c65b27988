package ru.brivavia.messenger

/**
 * Number of messenger pushes received since the messenger was last opened, stored as {"count": n}.
 */
class SavedPushes(val count: Int)
