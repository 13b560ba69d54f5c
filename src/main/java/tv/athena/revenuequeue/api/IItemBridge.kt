package tv.athena.revenuequeue.api

import tv.athena.revenuequeue.api.entity.FetchCondition
import tv.athena.revenuequeue.api.entity.Item

/**
 * 对item的具体内容的操作桥接
 */
interface IItemBridge<T> {

    /**
     * 获取一个待消费的下一个item
     *
     * @param queueManager IQueueManager
     * @return Item
     */
    fun fetchItem(queueManager: IQueueManager<T>?, condition: FetchCondition): Item<T>?

    /**
     * 将某个item加入队列
     *
     * @param item 要添加的收益item
     */
    fun pushItem(queueManager: IQueueManager<T>?, item: Item<T>, pushHead: Boolean)

}
