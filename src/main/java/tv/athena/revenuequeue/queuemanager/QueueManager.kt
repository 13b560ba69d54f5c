/*
 * Keeps one queue per item type, with the capacity set for that type, and tells a listener about
 * each step. initQueues must run first: a push or poll for a type with no queue logs an error and
 * does nothing. A pushed item is first offered to the listener as an update to an existing item. A
 * self-interrupting item is then offered as a replacement for the item being consumed. It is
 * queued only if neither offer is accepted. A poll either takes the queue's next item or asks the
 * queue for an item matching a slot and combine-id condition built from the FetchCondition.
 */
package tv.athena.revenuequeue.queuemanager

import tv.athena.revenuequeue.Env
import tv.athena.revenuequeue.api.IQueueManager
import tv.athena.revenuequeue.api.constant.DEFAULT_TARGET_SLOT
import tv.athena.revenuequeue.api.constant.ID_INVALID
import tv.athena.revenuequeue.api.constant.INTERRUPT_TYPE_SELF
import tv.athena.revenuequeue.api.entity.FetchCondition
import tv.athena.revenuequeue.api.entity.Item
import tv.athena.revenuequeue.api.entity.QueueConfig
import tv.athena.revenuequeue.api.listener.QueueManagerCallback
import tv.athena.revenuequeue.api.log.QLog
import tv.athena.revenuequeue.queuemanager.queuewrapper.CustomQueueWrapper
import tv.athena.revenuequeue.queuemanager.queuewrapper.ICondition
import tv.athena.revenuequeue.queuemanager.queuewrapper.IQueueWrapper

class QueueManager<T> : IQueueManager<T> {
    companion object {
        const val TAG = "qm==QueueManager"
    }

    private val queueWrapperMap: HashMap<Int, IQueueWrapper<T>> = HashMap()

    private var config: QueueConfig? = null

    private var mCallback: QueueManagerCallback<T>? = null


    /**
     * Calling this again replaces the queue of each listed type without clearing the old one, and
     * keeps queues of types no longer listed. It always returns true.
     */
    override fun initQueues(config: QueueConfig): Boolean {
        QLog.i(TAG, "initQueues:$config")
        this.config = config
        for (typeConfig in config.typeConfigList) {
            queueWrapperMap[typeConfig.type] = CustomQueueWrapper(typeConfig.typeQueueCapacity)
        }
        return true
    }

    /**
     * The map is emptied, so every push or poll fails and returns early until initQueues runs
     * again.
     */
    override fun unInitQueues() {
        QLog.i(TAG, "unInitQueues")
        config?.typeConfigList?.forEach {
            queueWrapperMap[it.type]?.clear()
        }
        queueWrapperMap.clear()
    }

    override fun pushItem(item: Item<T>?, head: Boolean) {
        if (item == null) {
            QLog.e(TAG, "pushItem null item")
            return
        }

        // When the listener reports that it updated an already known item, nothing is queued and
        // onQueueItemAdd is not called.
        if (mCallback?.onQueueItemUpdate(item) == true) {
            QLog.i(TAG, "pushItem update item:$item")
            return
        }

        // Only INTERRUPT_TYPE_SELF may replace the item currently being consumed. If the listener
        // accepts it, the item is not queued.
        if (item.interruptType == INTERRUPT_TYPE_SELF) {
            if (mCallback?.interruptConsumingItem(item) == true) {
                QLog.i(TAG, "pushItem interrupt other")
                return
            }
        }

        val queueWrapper = queueWrapperMap[item.type]
        if (queueWrapper == null) {
            QLog.e(TAG, "pushItem failed, type miss match or not init, type:${item.type}, all type:${queueWrapperMap.keys}")
            return
        }
        Env.logMoreOnDebugMode(TAG, "pushItem:head:$head, item:$item")
        queueWrapper.addItem(item, head)
        // The size passed to the listener is read after the add, so it includes this item.
        mCallback?.onQueueItemAdd(item, queueWrapper.size())
    }

    override fun pollItem(type: Int, fetchCondition: FetchCondition): Item<T>? {
        val queueWrapper = queueWrapperMap[type]
        if (queueWrapper == null) {
            QLog.e(TAG, "pollItem failed, type miss match or not init, type:$type, all type:${queueWrapperMap.keys}")
            return null
        }

        // When neither filter is set, the queue's plain poll is used and no condition object is
        // built.
        val ret = if (fetchCondition.combineId == ID_INVALID && fetchCondition.slotIndex == DEFAULT_TARGET_SLOT) {
            queueWrapper.pollItem()
        } else {
            queueWrapper.pollItem(object : ICondition<T> {
                override fun isMatch(item: Item<T>): Boolean {
                    var isMatch = item.type == type
                    if (isMatch) {
                        // a target slot of -1 matches any requested slot
                        if (fetchCondition.slotIndex != DEFAULT_TARGET_SLOT) {
                            isMatch = isMatch && (item.targetSlot == fetchCondition.slotIndex
                                    || item.targetSlot == DEFAULT_TARGET_SLOT)
                        }

                        // When both filters are set, both must hold. For example, a request for
                        // slot 2 with combineId 7 matches only items with combineId 7 whose slot
                        // is 2 or the default.
                        if (fetchCondition.combineId != ID_INVALID) {
                            isMatch = isMatch && item.combineId == fetchCondition.combineId
                        }
                    }

                    return isMatch
                }
            })
        }

        Env.logMoreOnDebugMode(TAG, "pollItem type:$type, fetchCondition:$fetchCondition, item:$ret")
        if (ret != null) {
            // The listener hears only about polls that returned an item, and the size it gets is
            // read after the removal.
            mCallback?.onQueueItemPoll(ret, queueWrapper.size())
        }
        return ret
    }

    /**
     * The safely flag is only logged. The type's queue is cleared either way, and an unknown type
     * is ignored.
     */
    override fun cleanQueue(type: Int, safely: Boolean) {
        QLog.i(TAG, "cleanQueue type:$type, safely:$safely")
        queueWrapperMap[type]?.clear()
    }

    /**
     * Passing null detaches the listener. Every callback is made through a safe call, so pushes
     * and polls still work without a listener.
     */
    override fun setQueueManagerListener(callback: QueueManagerCallback<T>?) {
        mCallback = callback
    }


}
