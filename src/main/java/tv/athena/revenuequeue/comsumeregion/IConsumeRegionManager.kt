/*
 * Contract for the component that shows queue items in display regions at the same time. Regions
 * are set up from a QueueConfig and torn down with unInitRegions. Items move through start,
 * update, interrupt, stop and consumed calls, and the outcomes go to the IItemListener.
 */
package tv.athena.revenuequeue.comsumeregion

import tv.athena.revenuequeue.api.IQueueManager
import tv.athena.revenuequeue.api.entity.Item
import tv.athena.revenuequeue.api.entity.QueueConfig
import tv.athena.revenuequeue.api.listener.IItemListener

/**
 *  同时显示的区域管理
 */
interface IConsumeRegionManager<T> {

    /**
     *  初始化各显示分区
     */
    fun initRegions(config: QueueConfig, queueManager: IQueueManager<T>?)

    fun unInitRegions()

    fun setItemConsumeListener(listener: IItemListener<T>?)

    /**
     *  消耗一个item
     */
    fun startConsumeItem(item: Item<T>)

    /**
     *  被高优先级item打断
     */
    fun onItemInterrupted(interruptedItem: Item<T>?)

    /**
     *  更新正在显示中或者动画即将开始的item
     */
    fun updateConsumeItem(item: Item<T>)

    /**
     *  停止消耗那个item
     */
    fun stopConsumeItem(item: Item<T>)

    /**
     *  正好消耗完成的item外部将自己传递进来就行了
     */
    fun onItemConsumed(item: Item<T>?)
}
