package tv.athena.revenuequeue.api.listener

import tv.athena.revenuequeue.api.entity.Item

/**
 * Receives each stage of an item's consumption: start, update or merge, interruption, external
 * stop and timeout.
 */
interface IItemListener<T> {

    /**
     * 队列中下一个item来了
     * @param item The item
     */
    fun onNextItem(item: Item<T>)

    /**
     * 队列中item的数据更新了（更新或者合并）
     * @param item The item
     */
    fun onUpdateItem(item: Item<T>)

    /**
     * 队列中当前正在消耗（显示）的item被更高优先级的item打断了
     */
    fun onInterruptItem(item: Item<T>)

    /**
     * 外部在回调中调用此方法停止了某个正在消耗（显示）的item
     */
    fun onStopConsume(item: Item<T>)

    /**
     * item消耗（显示）超时了
     * @param item The timeout item
     */
    fun onItemTimeout(item: Item<T>)
}
