/*
 * Predicate that CustomQueueWrapper.pollItem(condition) checks against queued items to choose
 * which one it removes.
 */
package tv.athena.revenuequeue.queuemanager.queuewrapper

import tv.athena.revenuequeue.api.entity.Item

interface ICondition<T> {
    fun isMatch(item: Item<T>): Boolean
}
