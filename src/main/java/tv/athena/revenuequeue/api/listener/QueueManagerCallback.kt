package tv.athena.revenuequeue.api.listener

import tv.athena.revenuequeue.api.entity.Item

/**
 * The two Boolean results decide whether an update reaches the core queue and whether the
 * consuming item is interrupted.
 */
interface QueueManagerCallback<T> {

    /**
     * item增加
     * @param item   新增的item
     * @param size   队列当前长度
     */
    fun onQueueItemAdd(item: Item<T>, size: Int)

    /**
     * item更新
     * @param item    更新对象
     *
     * @return 更新之后是否需要更新核心队列的数据，true 表示数据需要加到核心队列
     */
    fun onQueueItemUpdate(item: Item<T>): Boolean

    /**
     * 是否要打断当前正在消耗的item
     * @return true 会打断
     */
    fun interruptConsumingItem(item: Item<T>): Boolean

    /**
     * 队列内loop取出一个item
     * @param item  取出的item
     * @param size   队列当前长度
     */
    fun onQueueItemPoll(item: Item<T>, size: Int)
}
