package tv.athena.revenuequeue.queuemanager.queuewrapper

import tv.athena.revenuequeue.api.entity.Item

/**
 * 队列通用能力抽象
 */
interface IQueueWrapper<T> {
    /**
     * # 添加Item
     *
     * @param item Item<T>
     * @param head 是否启用头部插入
     */
    fun addItem(item: Item<T>?, head: Boolean = false)

    /**
     * # 获取队列中的首个Item
     *
     * @return Item<T>? 无数据返回null
     */
    fun pollItem(): Item<T>?

    /**
     * # 获取符合条件的第一个Item
     *
     * @param condition ICondition<T>
     * @return Item<T>?
     */
    fun pollItem(condition: ICondition<T>): Item<T>?

    fun clear()

    /**
     * Number of items the wrapper holds; both pollItem calls return null when it is zero.
     */
    fun size(): Int
}
