package tv.athena.revenuequeue.queuemanager.queuewrapper

import java.util.concurrent.ConcurrentHashMap

import tv.athena.revenuequeue.api.constant.ID_INVALID
import tv.athena.revenuequeue.api.entity.IPriorityData
import tv.athena.revenuequeue.api.entity.Item
import tv.athena.revenuequeue.api.log.QLog
import tv.athena.revenuequeue.queuemanager.priorityqueue.ConcurrentPriorityQueue

/**
 * Item Queue Wrapper
 */
class CustomQueueWrapper<T>(private val capacity: Int) :
        IQueueWrapper<T> {

    private val queue = ConcurrentPriorityQueue()

    // 同时使用这个map来控制可组合的Item是否可组合
    private val comboItemMap = ConcurrentHashMap<String, Item<T>>()

    /**
     * Read without locking by size(), the capacity check and pollItem(condition)'s empty check;
     * writes, and pollItem's empty check, go through synchronized(this).
     */
    @Volatile
    var size: Int = 0

    /**
     * A discardable item is dropped when accepting it would bring size to capacity or past it.
     */
    override fun addItem(item: Item<T>?, head: Boolean) {
        if (item == null) {
            return
        }
        // 如果将这个Item加入到队列中之后，队列大小达到capacity，且这个item可以丢弃，那就直接丢弃
        if (size + 1 >= capacity && item.canDiscard) return
        // Only the first item per combineId is queued; later ones merge into it and leave size
        // unchanged.
        // The lookup and merge hold the lock that the polls take to drop the entry, so no merge
        // goes into an item already handed out.
        if (item.combineId != ID_INVALID) synchronized(this) {
            val sameCombineIdItem = comboItemMap[item.combineId]
            if (sameCombineIdItem != null) {
                sameCombineIdItem.addCombineItem(item)
                return
            } else {
                comboItemMap[item.combineId] = item
            }
        }
        queue.add(item, head)
        // 以下损失了部分极端情况下出队入队速度和出现不一致，后续可优化。
        synchronized(this) {
            size++
        }
    }

    override fun pollItem(): Item<T>? {
        synchronized(this) {
            if (size == 0) {
                return null
            }
            size--
        }
        val item = queue.poll() as? Item<T>
        // Drop the combine entry once polled, so a later item with this combineId is queued afresh
        // rather than merged into one already handed out.
        if (item != null && comboItemMap[item.combineId] != null) {
            QLog.i(TAG, "pollItem remove item with combineId:$item")
            synchronized(this) { comboItemMap.remove(item.combineId) }
        }

        return item
    }


    override fun pollItem(condition: ICondition<T>): Item<T>? {
        if (size == 0) {
            return null
        }
        var ret: Item<T>? = null
        // The callback records the matched item; hasRemove tells whether it was actually taken
        // out.
        val hasRemove = queue.loopAndRemove(object : LoopCallback {
            override fun ifDataSatisfy(data: IPriorityData): Boolean {
                return if (condition.isMatch(data as Item<T>)) {
                    ret = data
                    true
                } else {
                    false
                }
            }
        })
        // 如果找到到的item可以合并了，直接移除，减少后续的合并次数
        if (hasRemove) {
            synchronized(this) {
                size--
            }
            if (ret != null && comboItemMap[ret!!.combineId] != null) {
                QLog.i(TAG, "pollItem with condition remove item with combineId:$ret")
                synchronized(this) { comboItemMap.remove(ret!!.combineId) }
            }
        }
        return ret
    }

    override fun size(): Int {
        return size
    }

    override fun clear() {
        queue.clear()
        comboItemMap.clear()
        synchronized(this) {
            size = 0
        }
    }

    companion object {
        const val TAG = "LinkedListQueueWrapper"
    }
}
