/*
 * Keeps one LinkedList of items per type in a concurrent map. Pushes insert items by priority, and
 * polls take items from the head. Each list is guarded by synchronizing on the list itself, while
 * the map handles creating lists across threads. initQueues must run first to store the config and
 * the per-type size limits. unInitQueues sets a cleared flag, after which add and poll refuse
 * everything, and a repeated call does nothing.
 */
package tv.athena.revenuequeue.queuemanager

import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap

import tv.athena.revenuequeue.api.IQueueManager
import tv.athena.revenuequeue.api.entity.FetchCondition
import tv.athena.revenuequeue.api.entity.Item
import tv.athena.revenuequeue.api.entity.QueueConfig
import tv.athena.revenuequeue.api.listener.QueueManagerCallback
import tv.athena.revenuequeue.api.log.QLog

internal class DataManager<T> : IQueueManager<T> {

    private val dataMap = ConcurrentHashMap<Int, LinkedList<Item<T>>>()

    private var config: QueueConfig? = null

    /**
     * Size limit per type. init gives only types 1 and 2 a limit of 200, so any other type has no
     * limit.
     */
    private var listSizeConfig: MutableMap<Int, Int>? = null

    /**
     * Volatile so that a cleanUp on one thread is seen by add and poll on other threads. Nothing
     * in this class sets it back to false.
     */
    @Volatile
    private var cleared: Boolean = false

    override fun initQueues(config: QueueConfig): Boolean {
        this.config = config
        init()
        return true
    }

    override fun unInitQueues() {
        cleanUp()
    }

    override fun pushItem(item: Item<T>?, head: Boolean) {
        if (item == null) {
            QLog.e("qm==QueueManager", "pushItem null item")
            return
        }
        val addRet = add(item)
        if (addRet == 0) {
            updateQueueState(item.type)
        }
    }

    /**
     * fetchCondition plays no part in the poll; the item always comes from the head of the
     * displayType list.
     */
    override fun pollItem(displayType: Int, fetchCondition: FetchCondition): Item<T>? {
        val item = poll(displayType)
        if (item != null) {
            updateQueueState(displayType)
        }
        return item
    }

    /**
     * The safely flag is not used. The type's size limit is removed along with its contents, so
     * after this call isNeedDropData returns false for that type and its list can grow without
     * bound.
     */
    override fun cleanQueue(type: Int, safely: Boolean) {
        cleanUp(type)
        updateQueueState(type)
    }

    private var mCallback: QueueManagerCallback<T>? = null

    override fun setQueueManagerListener(callback: QueueManagerCallback<T>?) {
        mCallback = callback
    }

    private fun updateQueueState(displayType: Int) {
    }

    /**
     * Returns the live map, not a copy. Callers that read a list should synchronize on that list,
     * as this class does.
     */
    fun getDataMap(): Map<Int, LinkedList<Item<T>>> {
        return dataMap
    }

    private fun init() {
        QLog.i(TAG, "[init] cleaned do nothing")

        listSizeConfig = ConcurrentHashMap<Int, Int>().apply {
            val MAX_DEFAULT_QUEUE_SIZE = 200
            put(1, MAX_DEFAULT_QUEUE_SIZE)
            put(2, MAX_DEFAULT_QUEUE_SIZE)
        }
    }

    private fun add(data: Item<T>?): Int {
        if (cleared) {
            QLog.i(TAG, "[add] cleaned do nothing")
            return -1
        }
        if (data == null) {
            QLog.e(TAG, "[add] null do nothing")
            return -1
        }
        // putIfAbsent keeps any list another thread created between the check and the put, so
        // items added to it are not lost.
        if (!dataMap.containsKey(data.type)) {
            QLog.i(TAG, "[add] create new display list " + data.type)
            dataMap.putIfAbsent(data.type, LinkedList())
        }
        return addDataToList(data, dataMap[data.type])
    }

    private fun poll(displayType: Int): Item<T>? {
        if (cleared) {
            QLog.w(TAG, "[pull] pull  error is clean up")
            return null
        }
        val list = dataMap[displayType]
        if (list == null) {
            QLog.w(TAG, "[pull] pull  error display: $displayType not found")
            return null
        }
        // The lock is needed because LinkedList is not thread-safe. An empty list gives null, and
        // the pull is still logged.
        val data = synchronized(list) {
            list.pollFirst()
        }
        QLog.i(TAG, "[pull] pull  data display: $displayType ")
        return data
    }

    private fun cleanUp() {
        if (cleared) {
            QLog.w(TAG, "[cleanup] has clean up before")
            return
        }
        // The flag is set before the data is cleared, so concurrent add and poll calls start
        // refusing first.
        cleared = true
        dataMap.clear()
        listSizeConfig?.clear()
        QLog.i(TAG, "[cleanup] ")
    }

    private fun cleanUp(displayType: Int) {
        val list = dataMap[displayType]
        if (list != null) {
            // The list is emptied but stays in the map, so later pushes for this type reuse it.
            synchronized(list) {
                list.clear()
                QLog.i(TAG, "[cleanup] list clean display type = $displayType ")
            }
        }
        listSizeConfig?.remove(displayType)
    }

    private fun addDataToList(data: Item<T>, list: LinkedList<Item<T>>?): Int {
        if (list == null) {
            return -1
        }
        synchronized(list) {
            // Worked out before the insert. It is true only when the list has reached its type's
            // limit and the type's autoExpansion is true.
            val isNeedDrop = isNeedDropData(data.type, list)
            // Example: with priorities [5, 3, 0], a new item of priority 3 goes to index 1, ahead
            // of the older 3, giving [5, 3new, 3, 0]. When a drop is needed, the tail entry is
            // removed.
            return if (data.priority() > 0) { // 有优先级，并且插入到同优先级别的队列头
                var index = 0
                for (value in list) {
                    if (data.priority() >= value.priority()) {
                        list.add(index, data)
                        if (isNeedDrop) {
                            list.pollLast()
                        }
                        QLog.i(TAG, "add data to list data.display = " + data.type)
                        return 0
                    }
                    index++
                }
                // Every entry has a higher priority, or the list is empty: it goes to the tail.
                list.add(data)
                if (isNeedDrop) {
                    list.pollLast()
                }
                0
            } else { // 无优先级，直接插入到队列尾
                // Items with priority 0 or less keep FIFO order. When a drop is needed, the oldest
                // item at the head is removed before the new one is appended.
                if (isNeedDrop) {
                    list.pollFirst()
                }
                list.add(data)
                0
            }
        }
    }

    private fun isNeedDropData(displayType: Int, list: LinkedList<Item<T>>): Boolean {
        // A type with no configured limit never drops items.
        val listConfig = listSizeConfig?.get(displayType) ?: return false
        return if (listConfig > list.size) {
            false
        } else {
            // When there is no entry for the type, the result is false. A null config or
            // typeConfigList makes the !! throw a NullPointerException.
            config?.typeConfigList!![displayType]?.autoExpansion ?: false
        }
    }

    companion object {
        const val TAG = "DataManager"
    }
}
