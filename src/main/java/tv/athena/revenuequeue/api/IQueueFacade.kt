/*
 * Declares the entry point of the item queue: init and unInit bracket its use, items are enqueued
 * and reported as consumed or stopped, and listeners receive item events.
 */
package tv.athena.revenuequeue.api

import tv.athena.revenuequeue.api.entity.Item
import tv.athena.revenuequeue.api.entity.QueueConfig
import tv.athena.revenuequeue.api.listener.IItemListener

/**
 * 收益队列的入口
 */
interface IQueueFacade<T> {

    fun init(config: QueueConfig)

    fun unInit()

    fun enqueueItem(item: Item<T>)

    fun onItemHasConsumed(item: Item<T>?)

    fun stopConsumeItem(item: Item<T>)

    fun addItemListener(listener: IItemListener<T>?): Boolean

    fun removeItemListener(listener: IItemListener<T>?): Boolean

    fun cleanQueue(type: Int, safely: Boolean)
}
