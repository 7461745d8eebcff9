/*
 * Sorts conversations newest first by swapping the two arguments passed to compareValues.
 */
package com.zalreria.chat.data.repository

import com.zalreria.chat.data.model.Conversation
import kotlin.comparisons.compareValues

/** Most recent first. */
private class ConversationRecencyComparator : Comparator<Conversation> {
    /**
     * A null lastActivityAt counts as smallest in compareValues, so a conversation with no
     * activity sorts last.
     */
    override fun compare(a: Conversation, b: Conversation): Int =
        compareValues(b.lastActivityAt, a.lastActivityAt)
}
