/*
 * Joins a queue manager and a consume region manager behind one facade, and fans item events out
 * to registered listeners. init sets the debug log switch, builds the queues, gives the queue
 * manager to the region manager, and registers the facade as its item listener; unInit undoes this
 * and clears the listeners. Items enter the queue manager through enqueueItem, while consumption
 * reports and stop requests go to the region manager. Next and update events iterate the live
 * listener set under one lock and block add or remove meanwhile, whereas interrupt, stop and
 * timeout events iterate a copy.
 */
package tv.athena.revenuequeue

import tv.athena.revenuequeue.api.IQueueFacade
import tv.athena.revenuequeue.api.IQueueManager
import tv.athena.revenuequeue.api.entity.Item
import tv.athena.revenuequeue.api.entity.QueueConfig
import tv.athena.revenuequeue.api.listener.IItemListener
import tv.athena.revenuequeue.api.log.QLog
import tv.athena.revenuequeue.comsumeregion.ConsumeRegionManager
import tv.athena.revenuequeue.comsumeregion.IConsumeRegionManager
import tv.athena.revenuequeue.queuemanager.QueueManager

/*
 * @Description 收益队列管理facade
 */
internal class QueueFacade<T> : IQueueFacade<T>, IItemListener<T> {

    companion object {
        internal const val TAG = "qf==QueueFacade"
    }

    private var queueManager: IQueueManager<T> = QueueManager()

    private var consumeRegionManager: IConsumeRegionManager<T> = ConsumeRegionManager()

    /**
     * Set while next or update callbacks iterate the set; add and remove refuse to change the set
     * while it is true.
     */
    @Volatile
    private var isItemListenerLooping: Boolean = false

    /**
     * A HashSet, so adding a listener twice keeps one entry and the delivery order is not defined.
     */
    private var itemListenerSet: HashSet<IItemListener<T>> = HashSet()

    private val itemListenerLock = Any()

    override fun init(config: QueueConfig) {
        QLog.i(TAG, "init begin: config:$config")
        // Set before the managers initialize, so any later logging through Env already follows the
        // config's debug mode.
        Env.debugMode = config.debugMode
        isItemListenerLooping = false
        queueManager.initQueues(config)
        // Queues are initialized first because the region manager receives the queue manager here.
        consumeRegionManager.initRegions(config, queueManager)
        // Registers this facade, so region events arrive at the callbacks below.
        consumeRegionManager.setItemConsumeListener(this)
        QLog.i(TAG, "init finish")
    }

    override fun unInit() {
        QLog.i(TAG, "unInit begin")
        Env.debugMode = false
        queueManager.unInitQueues()
        consumeRegionManager.setItemConsumeListener(null)
        consumeRegionManager.unInitRegions()
        // Clearing under the lock keeps it from interleaving with a callback loop on another
        // thread.
        synchronized(itemListenerLock) {
            isItemListenerLooping = false
            itemListenerSet.clear()
        }
        QLog.i(TAG, "unInit finish")
    }

    override fun enqueueItem(item: Item<T>) {
        Env.logMoreOnDebugMode(TAG, "enqueueItem:$item")
        queueManager.pushItem(item)
    }

    override fun onItemHasConsumed(item: Item<T>?) {
        Env.logMoreOnDebugMode(TAG, "onItemHasConsumed:$item")
        consumeRegionManager.onItemConsumed(item)
    }

    override fun stopConsumeItem(item: Item<T>) {
        Env.logMoreOnDebugMode(TAG, "stopConsumeItem:$item")
        consumeRegionManager.stopConsumeItem(item)
    }

    override fun addItemListener(listener: IItemListener<T>?): Boolean {
        if (listener == null) {
            QLog.e(TAG, "addItemListener failed, listener is null")
            return false
        }

        var ret = true
        synchronized(itemListenerLock) {
            // The lock is reentrant, so a listener calling this from inside onNextItem or
            // onUpdateItem on the same thread gets in, sees the flag and gets false instead of
            // changing the set mid-iteration; other threads wait until the loop ends.
            if (isItemListenerLooping) {
                QLog.e(TAG, "addItemListener failed, listeners is looping, listener:$listener")
                ret = false
            } else {
                itemListenerSet.add(listener)
                QLog.i(TAG, "addItemListener listener:$listener, set size:${itemListenerSet.size}")
            }
        }
        return ret
    }

    override fun removeItemListener(listener: IItemListener<T>?): Boolean {
        if (listener == null) {
            QLog.e(TAG, "removeItemListener failed, listener is null")
            return false
        }

        var ret = true
        synchronized(itemListenerLock) {
            // Same rule as addItemListener: the change is refused with false during a next or
            // update loop.
            if (isItemListenerLooping) {
                QLog.e(TAG, "removeItemListener failed, listeners is looping, listener:$listener")
                ret = false
            } else {
                itemListenerSet.remove(listener)
                QLog.i(TAG, "removeItemListener listener:$listener, set size:${itemListenerSet.size}")
            }
        }
        return ret
    }

    override fun cleanQueue(type: Int, safely: Boolean) {
        QLog.i(TAG, "cleanQueue, type:$type, safely:$safely")
        queueManager.cleanQueue(type, safely)
    }

    override fun onNextItem(item: Item<T>) {
        // The early return skips logging and locking when no listener is registered.
        if (itemListenerSet.isEmpty()) {
            QLog.i(TAG, "onNextItem ignore empty itemListenerSet")
            return
        }

        Env.logMoreOnDebugMode(TAG, "onNextItem:$item")
        synchronized(itemListenerLock) {
            isItemListenerLooping = true
            // Listeners run while the lock is held, so slow callbacks delay every other caller of
            // the lock.
            itemListenerSet.forEach {
                it.onNextItem(item)
            }
            isItemListenerLooping = false
        }
    }

    override fun onUpdateItem(item: Item<T>) {
        if (itemListenerSet.isEmpty()) {
            QLog.i(TAG, "onUpdateItem ignore empty itemListenerSet")
            return
        }

        Env.logMoreOnDebugMode(TAG, "onUpdateItem:$item")
        synchronized(itemListenerLock) {
            isItemListenerLooping = true
            itemListenerSet.forEach {
                it.onUpdateItem(item)
            }
            isItemListenerLooping = false
        }
    }

    override fun onInterruptItem(item: Item<T>) {
        if (itemListenerSet.isEmpty()) {
            QLog.i(TAG, "onInterruptItem ignore empty itemListenerSet")
            return
        }

        QLog.i(TAG, "onInterruptItem:$item")
        var setCopy: HashSet<IItemListener<T>>
        synchronized(itemListenerLock) {
            // The copy is taken under the lock and the listeners are called outside it, so they
            // may add or remove listeners without hitting the looping check.
            setCopy = HashSet(itemListenerSet)
        }
        setCopy.forEach {
            it.onInterruptItem(item)
        }
    }

    override fun onStopConsume(item: Item<T>) {
        if (itemListenerSet.isEmpty()) {
            QLog.i(TAG, "onStopConsume ignore empty itemListenerSet")
            return
        }

        QLog.i(TAG, "onStopConsume:$item")
        var setCopy: HashSet<IItemListener<T>>
        synchronized(itemListenerLock) {
            setCopy = HashSet(itemListenerSet)
        }
        // Same copy-then-notify pattern as onInterruptItem.
        setCopy.forEach {
            it.onStopConsume(item)
        }
    }

    override fun onItemTimeout(item: Item<T>) {
        if (itemListenerSet.isEmpty()) {
            QLog.i(TAG, "onItemTimeout ignore empty itemListenerSet")
            return
        }

        QLog.i(TAG, "onItemTimeout:$item")
        var setCopy: HashSet<IItemListener<T>>
        synchronized(itemListenerLock) {
            setCopy = HashSet(itemListenerSet)
        }
        setCopy.forEach {
            it.onItemTimeout(item)
        }
    }

}
