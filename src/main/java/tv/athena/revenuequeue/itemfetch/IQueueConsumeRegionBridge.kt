/*
 * Sets the contract between consumers and the queue manager: items are fetched and pushed by type
 * through per-type IItemBridge handlers, which can be swapped at runtime.
 */
package tv.athena.revenuequeue.itemfetch

import tv.athena.revenuequeue.api.IItemBridge
import tv.athena.revenuequeue.api.entity.FetchCondition
import tv.athena.revenuequeue.api.entity.Item
import tv.athena.revenuequeue.api.listener.QueueManagerCallback

interface IQueueConsumeRegionBridge<T> {
    fun fetchItem(condition: FetchCondition): Item<T>?

    fun pushItem(item: Item<T>?, pushHead: Boolean)

    fun setItemFetcher(type: Int, bridge: IItemBridge<T>?)

    fun setQueueManagerListener(callback: QueueManagerCallback<T>?)
}
