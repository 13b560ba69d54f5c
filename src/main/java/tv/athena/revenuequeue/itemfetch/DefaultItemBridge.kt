/*
 * Passes fetches and pushes straight to the queue manager. It polls by the type fixed at
 * construction rather than by condition.type. A null manager makes fetchItem return null and
 * pushItem do nothing.
 */
package tv.athena.revenuequeue.itemfetch

import tv.athena.revenuequeue.api.IItemBridge
import tv.athena.revenuequeue.api.IQueueManager
import tv.athena.revenuequeue.api.entity.FetchCondition
import tv.athena.revenuequeue.api.entity.Item

internal class DefaultItemBridge<T>(private val type: Int) : IItemBridge<T> {

    override fun fetchItem(queueManager: IQueueManager<T>?, condition: FetchCondition): Item<T>? {
        return queueManager?.pollItem(type, condition)
    }

    override fun pushItem(queueManager: IQueueManager<T>?, item: Item<T>, pushHead: Boolean) {
        queueManager?.pushItem(item, pushHead)
    }
}
