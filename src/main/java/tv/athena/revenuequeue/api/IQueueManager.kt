/*
 * Declares queue storage keyed by integer type: setup from a QueueConfig, push, poll matching a
 * FetchCondition, clean, and a manager callback.
 */
package tv.athena.revenuequeue.api

import tv.athena.revenuequeue.api.entity.FetchCondition
import tv.athena.revenuequeue.api.entity.Item
import tv.athena.revenuequeue.api.entity.QueueConfig
import tv.athena.revenuequeue.api.listener.QueueManagerCallback

interface IQueueManager<T> {

    fun initQueues(config: QueueConfig): Boolean

    fun unInitQueues()

    /**
     * head defaults to false, so callers that omit it do not push at the head.
     */
    fun pushItem(item: Item<T>?, head: Boolean = false)

    fun pollItem(type: Int, fetchCondition: FetchCondition): Item<T>?

    fun cleanQueue(type: Int, safely: Boolean)

    fun setQueueManagerListener(callback: QueueManagerCallback<T>?)
}
