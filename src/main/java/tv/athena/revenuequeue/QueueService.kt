/*
 * Each call returns a fresh QueueFacade with its own queue and region managers.
 */
package tv.athena.revenuequeue

import tv.athena.revenuequeue.api.IQueueFacade

object QueueService {

    fun <T> createItemQueue(): IQueueFacade<T> {
        return QueueFacade()
    }
}
