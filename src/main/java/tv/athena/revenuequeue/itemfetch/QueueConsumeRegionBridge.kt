/*
 * Sends each fetch or push to the IItemBridge registered for the condition's or item's type. The
 * first time a type is used, a DefaultItemBridge is created for it, so calls reach the shared
 * queue manager unless another handler is set. setItemFetcher can replace the handler for a type
 * at any time, and later calls for that type go through the new one. Lookups use the concurrent
 * map without locking, while creation and replacement run under the instance lock.
 */
package tv.athena.revenuequeue.itemfetch

import java.util.concurrent.ConcurrentHashMap
import tv.athena.revenuequeue.api.IItemBridge
import tv.athena.revenuequeue.api.IQueueManager
import tv.athena.revenuequeue.api.entity.FetchCondition
import tv.athena.revenuequeue.api.entity.Item
import tv.athena.revenuequeue.api.listener.QueueManagerCallback
import tv.athena.revenuequeue.api.log.QLog

internal class QueueConsumeRegionBridge<T>(private val queueManager: IQueueManager<T>?) : IQueueConsumeRegionBridge<T> {

    private val itemBridgeMap = ConcurrentHashMap<Int, IItemBridge<T>>()

    override fun fetchItem(condition: FetchCondition): Item<T>? {
        val type = condition.type
        // The check outside the lock keeps the common path lock-free. The check inside stops a
        // second thread from installing a default over a bridge that another thread or
        // setItemFetcher put there in the meantime.
        if (itemBridgeMap[type] == null) {
            synchronized(this) {
                if (itemBridgeMap[type] == null) {
                    itemBridgeMap[type] = DefaultItemBridge(type)
                    QLog.i(TAG, "fetchItem type:$type, create default fetcher:${itemBridgeMap[type]}")
                }
            }
        }
        return itemBridgeMap[type]?.fetchItem(queueManager, condition)
    }

    override fun pushItem(item: Item<T>?, pushHead: Boolean) {
        if (item == null) {
            QLog.e(TAG, "pushItem null item")
            return
        }
        val type = item.type
        if (itemBridgeMap[type] == null) {
            synchronized(this) {
                if (itemBridgeMap[type] == null) {
                    itemBridgeMap[type] = DefaultItemBridge(type)
                    QLog.i(TAG, "pushItem type:$type, create default fetcher:${itemBridgeMap[type]}")
                }
            }
        }
        itemBridgeMap[type]?.pushItem(queueManager, item, pushHead)
    }

    override fun setItemFetcher(type: Int, bridge: IItemBridge<T>?) {
        // A null bridge is logged and ignored, so a handler can be replaced but never removed. The
        // write takes the same lock as default creation.
        if (bridge == null) {
            QLog.e(TAG, "setItemFetcher null, type:$type")
            return
        }
        synchronized(this) {
            QLog.i(TAG, "setItemFetcher type:$type, change fetcher from ${itemBridgeMap[type]} to $bridge")
            itemBridgeMap[type] = bridge
        }
    }

    override fun setQueueManagerListener(callback: QueueManagerCallback<T>?) {
        queueManager?.setQueueManagerListener(callback)
    }

    companion object {
        private const val TAG = "ifm==ItemFetchManager"
    }
}
