/*
 * Runs a per-type consume region: each item type gets a fixed number of slots, items are pulled
 * from a queue into empty slots, and a single listener hears when an item starts, updates, is
 * interrupted, stops or times out. Most slot changes run in the handler callback of a private
 * fetch thread, while queue callbacks and consumer calls mainly check state and post messages to
 * it. Listener notifications are then posted to the main looper. initRegions must run first, since
 * it builds the slots and the fetch handler; before it and after unInitRegions, posted messages
 * are dropped because fetchHandler is null. Items sharing a combineId are linked to the item
 * already in a slot and replayed at a per-type interval by an ItemUpdateController.
 */
package tv.athena.revenuequeue.comsumeregion

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import java.util.concurrent.ConcurrentHashMap
import tv.athena.revenuequeue.Env
import tv.athena.revenuequeue.api.IQueueManager
import tv.athena.revenuequeue.api.constant.DEFAULT_TARGET_SLOT
import tv.athena.revenuequeue.api.constant.DEFAULT_UPDATE_INTERVAL
import tv.athena.revenuequeue.api.constant.ID_INVALID
import tv.athena.revenuequeue.api.entity.ExclusiveTypes
import tv.athena.revenuequeue.api.entity.FetchCondition
import tv.athena.revenuequeue.api.entity.Item
import tv.athena.revenuequeue.api.entity.ItemState
import tv.athena.revenuequeue.api.entity.QueueConfig
import tv.athena.revenuequeue.api.helper.CombineIdMaker
import tv.athena.revenuequeue.api.listener.IItemListener
import tv.athena.revenuequeue.api.listener.QueueManagerCallback
import tv.athena.revenuequeue.api.log.QLog
import tv.athena.revenuequeue.comsumeregion.slot.ItemSlot
import tv.athena.revenuequeue.itemfetch.QueueConsumeRegionBridge

/**
 * Acts both as the region other code drives and as the listener the queue bridge calls back, wired
 * up in initRegions.
 */
class ConsumeRegionManager<T> : IConsumeRegionManager<T>, QueueManagerCallback<T> {

    companion object {
        const val TAG = "crm==ConsumeRegionManager"

        /**
         * Message what codes handled by fetchCallback; printMsgWhat maps each back to its name for
         * debug logs.
         */
        const val REMOVE_ITEM_FROM_SLOT = 1
        const val FETCH_ITEM_FROM_QUEUE_MANAGER = 2
        const val UPDATE_ITEM_FROM_QUEUE_MANAGER = 3
        const val INTERRUPT_OTHER = 4
        const val CONSUME_TIMEOUT = 5
    }

    // 统一提供IItemListener
    private var facadeItemListener: IItemListener<T>? = null

    /**
     * Bridge to the queue manager, recreated on each initRegions; fetchItem pulls items and
     * pushItem takes back interrupted ones.
     */
    private var itemFetchManager: QueueConsumeRegionBridge<T>? = null

    /**
     * Slots per item type, sized by typeSlotCount; a type with no entry is never fetched into or
     * updated.
     */
    private val slotMap = HashMap<Int, ItemSlot<T>>()

    /**
     * Per type, whether its queue was empty at the last add or poll callback, e.g. size 0 stores
     * true; starts true for each configured type.
     */
    private val typeQueueEmptyMap = HashMap<Int, Boolean>()

    /**
     * Replay interval in milliseconds for a type's update controllers, falling back to
     * DEFAULT_UPDATE_INTERVAL when absent.
     */
    private val typeUpdateIntervalMap = HashMap<Int, Long>()

    /**
     * Consume timeout of a type in seconds; a type without an entry gets no timeout message.
     */
    private val typeConsumeTimeOutMap = HashMap<Int, Int>()

    /**
     * Exclusive type configuration; null before init or after unInitRegions, which turns off both
     * exclusive checks.
     */
    private var exclusiveTypes: ExclusiveTypes? = null

    /**
     * Items handed to the listener as consuming; used as a concurrent set, so the values are only
     * placeholders.
     */
    private val consumingItemSet = ConcurrentHashMap<Item<T>, Any>()

    /**
     * One update controller per combineId, created on the first update and removed when its item
     * leaves the slot.
     */
    private val combineIdUpdateControllerMap = ConcurrentHashMap<String, ItemUpdateController<T>>()

    private var fetchHandlerThread: HandlerThread? = null

    /**
     * Handler on fetchHandlerThread; every message posted through it runs in fetchCallback in
     * arrival order.
     */
    private var fetchHandler: Handler? = null

    /**
     * Main-looper handler to which all listener notifications are posted.
     */
    private var mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Fills the per-type maps from config, overwriting entries of types seen before. The fetch
     * thread is started only once, but a new bridge reporting back to this object is built on
     * every call. If the thread yields no looper, fetchHandler stays null and later messages are
     * dropped.
     */
    override fun initRegions(config: QueueConfig, queueManager: IQueueManager<T>?) {
        QLog.i(TAG, "initRegions, config:$config")
        config.typeConfigList.forEach {
            slotMap[it.type] = ItemSlot(it.typeSlotCount)
            typeQueueEmptyMap[it.type] = true
            typeUpdateIntervalMap[it.type] = it.updateIntervalMillis
            typeConsumeTimeOutMap[it.type] = it.consumeTimeOut
        }
        exclusiveTypes = config.exclusiveTypes
        if (fetchHandlerThread == null) {
            fetchHandlerThread = HandlerThread("fetchHandlerThread")
            fetchHandlerThread?.start()
            fetchHandlerThread?.looper?.let {
                fetchHandler = Handler(it, fetchCallback)
            } ?: run {
                QLog.e(TAG, "initRegions null looper, native error")
            }
        }
        itemFetchManager = QueueConsumeRegionBridge(queueManager)
        itemFetchManager?.setQueueManagerListener(this)
    }

    /**
     * Clears all per-type state and stops every update controller before quitting the fetch
     * thread; quitting drops pending messages, including consume timeouts. The bridge's listener
     * is set to null last.
     */
    override fun unInitRegions() {
        QLog.i(TAG, "unInitRegions")
        exclusiveTypes = null
        slotMap.clear()
        typeQueueEmptyMap.clear()
        consumingItemSet.clear()
        typeUpdateIntervalMap.clear()
        typeConsumeTimeOutMap.clear()
        combineIdUpdateControllerMap.forEach {
            it.value.stopUpdate()
        }
        combineIdUpdateControllerMap.clear()
        if (fetchHandlerThread != null) {
            fetchHandlerThread?.quit()
            fetchHandlerThread = null
            fetchHandler = null
        }
        itemFetchManager?.setQueueManagerListener(null)
    }

    override fun setItemConsumeListener(listener: IItemListener<T>?) {
        QLog.i(TAG, "setItemConsumeListener:$listener")
        facadeItemListener = listener
    }

    /**
     * 1. 获得 回调方法
     * 2. 展示数据
     */

    override fun startConsumeItem(item: Item<T>) {
        Env.logMoreOnDebugMode(TAG, "onNextItem:$item")
        consumingItemSet[item] = Any()

        facadeItemListener?.onNextItem(item)
    }

    /**
     * Removes the item from consumingItemSet before the listener hears of the interruption; a null
     * item is ignored.
     */
    override fun onItemInterrupted(interruptedItem: Item<T>?) {
        QLog.i(TAG, "interruptConsumeItem:$interruptedItem")
        interruptedItem?.let {
            consumingItemSet.remove(it)
            facadeItemListener?.onInterruptItem(it)
        }
    }

    override fun updateConsumeItem(item: Item<T>) {
        Env.logMoreOnDebugMode(TAG, "updateConsumeItem:$item")
        consumingItemSet[item] = Any()

        facadeItemListener?.onUpdateItem(item)
    }

    override fun stopConsumeItem(item: Item<T>) {
        QLog.i(TAG, "stopConsumeItem:$item")
        facadeItemListener?.onStopConsume(item)
    }

    /**
     * The consumer reports an item done; the slot is freed on the fetch thread, where
     * removeItemFromSlot also fetches the next item.
     */
    override fun onItemConsumed(item: Item<T>?) {
        item?.let {
            Env.logMoreOnDebugMode(TAG, "onItemConsumed post REMOVE_ITEM_FROM_SLOT msg: item:$item")
            val msg = Message.obtain()
            msg.what = REMOVE_ITEM_FROM_SLOT
            msg.obj = it
            fetchHandler?.sendMessage(msg)
        } ?: run {
            QLog.e(TAG, "onItemConsumed: null item ignore")
        }
    }

    /**
     * Records the queue's emptiness for the type, then asks the fetch thread to fill slots only
     * when the queue holds items and the type's slots are not all full; e.g. size 0 stores true
     * and posts nothing.
     */
    override fun onQueueItemAdd(item: Item<T>, size: Int) {
        Env.logMoreOnDebugMode(TAG, "onQueueItemAdd queue size:$size, item:$item")
        typeQueueEmptyMap[item.type] = size == 0
        if (shouldFetchFromQueueManager(item, size == 0)) {
            val msg = Message.obtain()
            msg.what = FETCH_ITEM_FROM_QUEUE_MANAGER
            msg.obj = item
            fetchHandler?.sendMessage(msg)
        }
    }

    override fun onQueueItemUpdate(item: Item<T>): Boolean {
        val itemSlot = slotMap[item.type]
        if (itemSlot == null) {
            QLog.e(TAG, "onQueueItemUpdate null itemSlot, update fail, item:$item")
            return false
        }
        // Scans every slot without breaking, so if several consuming items match a valid
        // combineId, the highest index wins.
        var slotIndex = -1
        for (i in 0 until itemSlot.slotCount) {
            itemSlot.getItemInSlot(i)?.let {
                if (it.type == item.type && it.combineId == item.combineId
                    && item.combineId != ID_INVALID && it.state == ItemState.CONSUMING
                ) {
                    slotIndex = i
                }
            }
        }
        Env.logMoreOnDebugMode(TAG, "onQueueItemUpdate slotIndex:$slotIndex, item:$item, itemSlot:$itemSlot")
        if (slotIndex != -1) {
            val curItemInSlot = itemSlot.getItemInSlot(slotIndex)
            if (curItemInSlot == null) {
                QLog.i(TAG, "onQueueItemUpdate, curItemInSlot is null")
                return false
            }
            // The new item is linked to the one already consuming instead of taking a slot. A
            // controller start is posted only when none exists for the combineId or it has not
            // started yet, and true tells the caller the item was absorbed.
            curItemInSlot.addCombineItem(item)
            val updateController = combineIdUpdateControllerMap[item.combineId]
            if (updateController == null || !updateController.hasStart()) {
                // 以 updateInterval 频率播放 curItem
                val msg = Message.obtain()
                msg.what = UPDATE_ITEM_FROM_QUEUE_MANAGER
                msg.obj = curItemInSlot
                msg.arg1 = slotIndex
                fetchHandler?.sendMessage(msg)
            }
            return true
        }
        return false
    }

    /**
     * Returns true and posts INTERRUPT_OTHER only when the item cannot simply wait for a slot:
     * with no target slot all of the type's slots must be full, with a target slot that slot must
     * be occupied, and a candidate slot must hold an item with linked combine items.
     */
    override fun interruptConsumingItem(item: Item<T>): Boolean {
        val itemSlot = slotMap[item.type]
        if (itemSlot == null) {
            QLog.e(TAG, "interruptConsumingItem null itemSlot, item:$item")
            return false
        }
        // 定向位置为空 或 itemSlot未满
        if (item.targetSlot == DEFAULT_TARGET_SLOT) {
            if (!itemSlot.isFull()) {
                QLog.i(TAG, "interruptConsumingItem return false 1")
                return false
            }
        } else {
            if (itemSlot.isSlotEmpty(item.targetSlot) == true) {
                QLog.i(TAG, "interruptConsumingItem return false 2, targetSlot:${item.targetSlot}")
                return false
            }
        }
        var ret = false
        // With no target any slot can qualify; e.g. with targetSlot 1, only the item in slot 1 is
        // checked for linked combine items.
        for (slotIndex in 0 until itemSlot.slotCount) {
            val slotItem = itemSlot.getItemInSlot(slotIndex)
            if (slotItem != null && slotItem.hasLinkedCombineItem()
                && ((item.targetSlot == DEFAULT_TARGET_SLOT) || item.targetSlot == slotIndex)
            ) {
                ret = true
                break
            }
        }
        if (ret) {
            QLog.i(TAG, "interruptConsumingItem post INTERRUPT_OTHER msg, item:$item, itemSlot:$itemSlot")
            val msg = Message.obtain()
            msg.what = INTERRUPT_OTHER
            msg.obj = item
            fetchHandler?.sendMessage(msg)
        } else {
            Env.logMoreOnDebugMode(TAG, "interruptConsumingItem false, item:$item, itemSlot:$itemSlot")
        }
        return ret
    }

    override fun onQueueItemPoll(item: Item<T>, size: Int) {
        Env.logMoreOnDebugMode(TAG, "onQueueItemPoll item:$item, queue size:$size")
        typeQueueEmptyMap[item.type] = size == 0
    }

    /**
     * A fetch is worth posting only when the queue is non-empty and the type has a slot entry with
     * room left.
     */
    private fun shouldFetchFromQueueManager(item: Item<T>, isEmpty: Boolean): Boolean {
        if (isEmpty) {
            return false
        }
        val slot = slotMap[item.type]
        if (slot == null) {
            QLog.e(TAG, "[bug] shouldFetchFromQueueManager type:${item.type}, null slot")
            return false
        }
        return !slot.isFull()
    }

    /**
     * Fills every empty slot of a type from the queue. A normal fetch uses the item's own type and
     * is skipped while another exclusive type occupies a slot; after a removal the exclusive check
     * is skipped and getNextFetchType may switch the type.
     */
    private fun doFetchFromQueueManager(itemParam: Item<T>, fetchAfterRemove: Boolean = false) {
        // 其他互斥type消费中的情况下不取
        var type = itemParam.type
        if (!fetchAfterRemove && isExclusiveTypeItemConsuming(type)) {
            QLog.i(TAG, "doFetchFromQueueManager do nothing, other exclusive types consuming, type:$type,consumingItemSet:$consumingItemSet")
            return
        }
        if (fetchAfterRemove) {
            // item 被移除流程的获取策略
            val newType = getNextFetchType(type)
            QLog.i(TAG, "doFetchFromQueueManager type:$type, newType:$newType")
            type = newType
        }
        val itemSlot = slotMap[type]
        val slotCount = itemSlot?.slotCount ?: 0
        // An unknown type, or one with no slots, yields 0 and nothing is fetched.
        if (slotCount == 0) {
            QLog.e(TAG, "doFetchFromQueueManager invalid slotCount, type:$type, slotMap:${slotMap[type]}")
            return
        }
        if (typeQueueEmptyMap[type] == true) {
            QLog.e(TAG, "doFetchFromQueueManager empty queue do nothing, type:$type")
            return
        }
        // Each empty index asks the bridge for an item fitting (type, index); it is added only if
        // its targetSlot is DEFAULT_TARGET_SLOT or that index, e.g. an item targeting slot 2 is
        // not added at index 0.
        for (slotIndex in 0 until slotCount) {
            if (itemSlot?.isSlotEmpty(slotIndex) == true) {
                val item = itemFetchManager?.fetchItem(FetchCondition(type, slotIndex))
                val isItemValid = (item != null && item.targetSlot == DEFAULT_TARGET_SLOT) || (item != null && item.targetSlot == slotIndex) // targetSlot为-1 或 指定的slot
                Env.logMoreOnDebugMode(TAG, "doFetchFromQueueManager itemParam:$itemParam, fetchedItem:$item, isItemValid:$isItemValid")
                if (isItemValid) {
                    addItemAndPost(item, itemSlot)
                }
            }
        }
    }

    /**
     * Picks the first listed type whose queue is known to be non-empty: other exclusive types if
     * this type's queue is empty, otherwise higher types. A listed type missing from
     * typeQueueEmptyMap is skipped, since null is not false. E.g. type 1 empty, other types [2,
     * 3], 2 marked empty and 3 non-empty gives 3; with no match or no config, the same type is
     * returned.
     */
    private fun getNextFetchType(type: Int): Int {
        val currentTypeQueueEmpty = typeQueueEmptyMap[type] == true
        val exclusiveTypes = exclusiveTypes
        var newType = type
        exclusiveTypes?.let {
            val typeList = if (currentTypeQueueEmpty) {
                it.getOtherTypes(type) // 当前队列空时 fetch其他type
            } else {
                it.getHigherTypes(type) // 当前队列非空时 优先fetch更高优先级type
            }
            typeList?.forEach { fetchType ->
                if (typeQueueEmptyMap[fetchType] == false) {
                    newType = fetchType
                    return newType
                }
            } ?: run {
                return newType // typeList null
            }
            return newType // 其他type队列均空 fetch自己
        }
        return newType // 无exclusiveType配置 fetch自己
    }

    /**
     * True only when the type is in the exclusive set and some other exclusive type with a slot
     * entry holds an item; e.g. with exclusive types {1, 2}, fetching for 1 is skipped while a
     * type 2 slot is occupied.
     */
    private fun isExclusiveTypeItemConsuming(type: Int): Boolean {
        exclusiveTypes?.let { exclusiveTypes ->
            exclusiveTypes.getExclusiveTypes()?.let {
                if (it.contains(type)) { // 判断其他exclusive type的item是否在消费区
                    it.forEach { item ->
                        if (item != type) {
                            val itemSlot = slotMap[item] ?: return@forEach
                            if (!itemSlot.isEmpty()) {
                                return true
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * A -1 index from addItem means the item was not placed and nothing is posted. State and
     * timeout are set on the current thread at once, while the consume start and then the
     * controller start follow on the main looper in that order.
     */
    private fun addItemAndPost(item: Item<T>?, itemSlot: ItemSlot<T>) {
        item ?: return
        val addSlot = itemSlot.addItem(item)
        if (addSlot != -1) {
            item.updateState(ItemState.CONSUMING)
            postConsumeTimeout(item)
            mainHandler.post { // UI safe 消费中
                // item 通知消费
                startConsumeItem(item)
                // 对于相同 combineId 的 item 开启更新
                startUpdateByController(item, addSlot)
            }
        }
    }

    /**
     * Only items with a valid combineId and linked combine items get a controller. putIfAbsent
     * followed by a fresh read keeps a single controller per combineId if two creations race. Each
     * replayed item goes to updateItemAndPost for the slot index captured here; onUpdateNoMore
     * does nothing.
     */
    private fun startUpdateByController(item: Item<T>, slotIndex: Int) {
        Env.logMoreOnDebugMode(TAG, "startUpdateByController item:$item, slotIndex:$slotIndex, combineIdUpdateControllerMap:$combineIdUpdateControllerMap")
        if (item.combineId != ID_INVALID && item.hasLinkedCombineItem()) {
            var updateController = combineIdUpdateControllerMap[item.combineId]
            if (updateController == null) {
                val intervalMills = typeUpdateIntervalMap[item.type] ?: DEFAULT_UPDATE_INTERVAL
                updateController = ItemUpdateController(item, intervalMills, fetchHandler)
                combineIdUpdateControllerMap.putIfAbsent(item.combineId, updateController)
            }
            combineIdUpdateControllerMap[item.combineId]?.startUpdate(
                object : ItemUpdateController.Callback<T> {

                    override fun onUpdateNoMore() {
                    }

                    override fun onUpdateItem(item: Item<T>) {
                        updateItemAndPost(item, slotIndex)
                    }
                }
            )
        }
    }

    private fun interruptOther(item: Item<T>) {
        QLog.i(TAG, "interruptOther: item:$item")
        slotMap[item.type]?.let {
            // The targeted slot, or else the lowest-priority one, is freed without cleaning its
            // combineId, because the item is pushed back to the queue. There is no refetch,
            // because the slot is refilled at once.
            val beInterruptIndex = if (item.targetSlot == DEFAULT_TARGET_SLOT) it.getLowestPriorityIndex() else item.targetSlot
            // The evicted item is read before the slot is refilled at the same index, so it can
            // still be pushed back and reported.
            val beInterruptItem = it.getItemInSlot(beInterruptIndex)
            removeItemFromSlot(beInterruptItem, cleanCombineId = false, fetchAgain = false)
            it.addItem(item, beInterruptIndex)
            // 被打断的item放回队列保存
            itemFetchManager?.pushItem(beInterruptItem, true)
            // The new item gets its state and timeout at once; on the main looper the evicted item
            // is reported interrupted before the replacement is reported consuming.
            item.updateState(ItemState.CONSUMING)
            postConsumeTimeout(item)
            mainHandler.post { // UI safe
                // 被打断的item先通知打断
                onItemInterrupted(beInterruptItem)
                // 替换的item通知消费
                startConsumeItem(item)
            }
        }
    }

    /**
     * Swaps in a replayed item only if the slot still holds the same combineId, so a slot freed or
     * refilled since the controller started is left alone. The old item's pending timeout is
     * cancelled and a fresh one started for the new item.
     */
    private fun updateItemAndPost(item: Item<T>?, slotIndex: Int) {
        item ?: return
        slotMap[item.type]?.let {
            if (it.isSlotEmpty(slotIndex) == true) {
                QLog.e(TAG, "itemSlot:$slotIndex is empty")
                return
            }
            if (it.getItemInSlot(slotIndex)?.combineId != item.combineId) {
                QLog.e(TAG, "itemSlot:$slotIndex ' s item 's combineId:${it.getItemInSlot(slotIndex)?.combineId} changed")
                return
            }
            val oldItem = it.replaceItem(item, slotIndex)
            fetchHandler?.removeMessages(CONSUME_TIMEOUT, oldItem)
            item.updateState(ItemState.CONSUMING)
            postConsumeTimeout(item)
            mainHandler.post { // UI safe
                consumingItemSet.remove(oldItem)
                // note：item指代query入队的项, updateItem指代具体更新(如送礼中的数字)的实际消费项, oldItem指代更新之前slot中之前的数据
                updateConsumeItem(item)
            }
        }
    }

    /**
     * Timeouts are configured in seconds; e.g. consumeTimeOut 5 posts CONSUME_TIMEOUT after 5000
     * ms with the item as obj, so removeMessages can cancel it per item.
     */
    private fun postConsumeTimeout(item: Item<T>) {
        val timeOut = typeConsumeTimeOutMap[item.type] ?: return
        val msg = Message.obtain()
        msg.what = CONSUME_TIMEOUT
        msg.obj = item
        fetchHandler?.sendMessageDelayed(msg, timeOut * 1000L)
    }

    /**
     * Only an item still consuming times out: listeners hear it first, then its slot is freed
     * as for a consumed item and the next item is fetched.
     */
    private fun onConsumeTimeout(item: Item<T>) {
        // A timeout that arrives after the item left the consuming state is dropped.
        if (item.state != ItemState.CONSUMING) {
            return
        }
        QLog.i(TAG, "onConsumeTimeout item:$item")
        mainHandler.post { // UI safe
            facadeItemListener?.onItemTimeout(item)
        }
        removeItemFromSlot(item)
    }

    /**
     * Frees an item's slot: stops and drops its combineId controller, cancels its pending timeout,
     * and removes it from the slot and consumingItemSet. cleanCombineId and fetchAgain default to
     * true; interruptOther turns both off because it refills the slot itself.
     */
    private fun removeItemFromSlot(item: Item<T>?, cleanCombineId: Boolean = true, fetchAgain: Boolean = true) {
        if (item == null) {
            QLog.e(TAG, "removeItemFromSlot null item")
            return
        }
        if (item.combineId != ID_INVALID) {
            combineIdUpdateControllerMap[item.combineId]?.let {
                it.stopUpdate()
                combineIdUpdateControllerMap.remove(item.combineId)
                QLog.i(TAG, "removeItemFromSlot remove updateController, combineId:${item.combineId}")
            } ?: run {
                QLog.i(TAG, "removeItemFromSlot null updateController, combineId:${item.combineId}")
            }
        }
        fetchHandler?.removeMessages(CONSUME_TIMEOUT, item)
        slotMap[item.type]?.removeItem(item)
        consumingItemSet.remove(item)
        if (cleanCombineId) {
            CombineIdMaker.cleanCombineId(item)
        }
        // 被删除后重新 fetch 下一个
        if (fetchAgain) {
            // Passes fetchAfterRemove so the freed slot may be refilled from a higher-priority or
            // other exclusive type.
            doFetchFromQueueManager(item, true)
        }
    }

    /**
     * Runs on fetchHandlerThread, so all message-driven slot changes run one at a time; each
     * branch casts obj back to Item, and returning true marks the message handled.
     */
    private val fetchCallback = Handler.Callback {
        printMsgWhat(it.what)
        when (it.what) {
            REMOVE_ITEM_FROM_SLOT -> {
                removeItemFromSlot(it.obj as Item<T>)
            }
            FETCH_ITEM_FROM_QUEUE_MANAGER -> {
                doFetchFromQueueManager(it.obj as Item<T>)
            }
            UPDATE_ITEM_FROM_QUEUE_MANAGER -> {
                startUpdateByController(it.obj as Item<T>, it.arg1)
            }
            INTERRUPT_OTHER -> {
                interruptOther(it.obj as Item<T>)
            }
            CONSUME_TIMEOUT -> {
                onConsumeTimeout(it.obj as Item<T>)
            }
        }
        true
    }

    /**
     * Unknown codes are only logged under an error name and not otherwise handled.
     */
    private fun printMsgWhat(what: Int) {
        val msgType = when (what) {
            REMOVE_ITEM_FROM_SLOT -> {
                "REMOVE_ITEM_FROM_SLOT"
            }
            FETCH_ITEM_FROM_QUEUE_MANAGER -> {
                "FETCH_ITEM_FROM_QUEUE_MANAGER"
            }
            UPDATE_ITEM_FROM_QUEUE_MANAGER -> {
                "UPDATE_ITEM_FROM_QUEUE_MANAGER"
            }
            INTERRUPT_OTHER -> {
                "INTERRUPT_OTHER"
            }
            CONSUME_TIMEOUT -> {
                "CONSUME_TIMEOUT"
            }
            else -> {
                "ERROR!!!"
            }
        }
        Env.logMoreOnDebugMode(TAG, "execute msg------>" + msgType)
    }

}
