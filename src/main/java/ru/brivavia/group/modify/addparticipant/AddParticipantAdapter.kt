package ru.brivavia.group.modify.addparticipant

import android.widget.SectionIndexer

import ru.brivavia.base.DelegationAdapter

class AddParticipantAdapter : DelegationAdapter(), SectionIndexer {

    override fun getSections(): Array<Any> {
        // Every item is its own section, so section index equals item index.
        return items.toTypedArray()
    }

    //Clamps the position to the index of the last item in the list
    override fun getSectionForPosition(position: Int): Int {
        // An empty list yields -1.
        return if (position >= items.size) {
            items.size - 1
        } else {
            position
        }
    }

    override fun getPositionForSection(sectionIndex: Int): Int {
        return 0
    }
}
