/*
 * Holds items in a fixed number of indexed slots, where a null entry marks a free slot and a size
 * counter tracks how many are taken. Every method synchronizes on the instance, so the array and
 * the counter always change together. Items placed by addItem(item) or replaceItem are set to
 * READY, and items taken out by removeItem or displaced by replaceItem are set to CONSUMED.
 * pollItem hands out only items that are READY, while addItem(item, slotIndex) stores an item
 * without touching its state.
 */
package tv.athena.revenuequeue.comsumeregion.slot

import tv.athena.revenuequeue.api.constant.DEFAULT_TARGET_SLOT
import tv.athena.revenuequeue.api.entity.Item
import tv.athena.revenuequeue.api.entity.ItemState

/**
 * @Description 队列中的槽位类
 */
internal class ItemSlot<T>(val slotCount: Int) {

    /**
     * Counts the non-null entries in slotArray, so isEmpty and isFull can answer without scanning
     * the array.
     */
    @Volatile
    private var size: Int = 0

    private val slotArray: Array<Item<T>?> = arrayOfNulls(slotCount)

    @Synchronized
    fun addItem(item: Item<T>?): Int {
        // A full array returns -1 straight away, without scanning the slots.
        if (isFull()) {
            return -1
        }
        var targetIndex = -1
        // A targetSlot at or above slotCount is refused with -1. With DEFAULT_TARGET_SLOT the
        // first free index is taken; otherwise only that exact index, and only if it is free.
        // Example: slots [A, null, null] give index 1 for the default, but -1 for targetSlot 0.
        if (item != null && item.targetSlot < slotCount) {
            for ((index, value) in slotArray.withIndex()) {
                if (value == null) {
                    if (item.targetSlot == DEFAULT_TARGET_SLOT || index == item.targetSlot) {
                        targetIndex = index
                        break
                    }
                }
            }
            if (targetIndex != -1) {
                item.updateState(ItemState.READY)
                size++
                slotArray[targetIndex] = item
            }
        }
        return targetIndex
    }

    @Synchronized
    fun addItem(item: Item<T>?, slotIndex: Int) {
        if (isFull()) {
            return
        }
        if (item != null && slotIndex < slotCount && slotIndex >= 0) {
            if (slotArray[slotIndex] != null) {
                return
            }
            size++
            slotArray[slotIndex] = item
        }
    }

    @Synchronized
    fun replaceItem(item: Item<T>?, slotIndex: Int): Item<T>? {
        var ret: Item<T>? = null
        // An out-of-range index returns null and changes nothing. size moves only when occupancy
        // changes: +1 for empty to filled, -1 for filled to empty, and no change otherwise.
        if (slotIndex in 0 until slotCount) {
            ret = slotArray[slotIndex]
            if (ret == null && item != null) size++
            if (ret != null && item == null) size--
            ret?.updateState(ItemState.CONSUMED)
            item?.updateState(ItemState.READY)
            // The new item takes over the old item's combineItemList, or gets null when the slot
            // was empty.
            item?.combineItemList = ret?.combineItemList
            slotArray[slotIndex] = item
        }
        return ret
    }

    @Synchronized
    fun removeItem(item: Item<T>?): Boolean {
        if (item == null) {
            return false
        }
        var targetIndex = -1
        for ((index, value) in slotArray.withIndex()) {
            // The comparison uses equals, and only the first matching slot is cleared.
            if (value == item) {
                targetIndex = index
                break
            }
        }
        if (targetIndex != -1) {
            item.updateState(ItemState.CONSUMED)
            size--
            slotArray[targetIndex] = null
        }
        return targetIndex != -1
    }

    /**
     * -1 means the first READY item in any slot.
     */
    @Synchronized
    fun pollItem(): Item<T>? = pollItem(-1)

    @Synchronized
    fun pollItem(slotIndex: Int): Item<T>? {
        if (isEmpty()) {
            return null
        }
        var targetIndex = -1
        for ((index, value) in slotArray.withIndex()) {
            if (value != null) {
                // Occupied slots whose item is not READY are skipped, so this can return null even
                // when the array is not empty. The polled item's state is left unchanged.
                if (slotIndex == -1 || slotIndex == index) {
                    if (value.state == ItemState.READY) {
                        targetIndex = index
                        break
                    }
                }
            }
        }
        return if (targetIndex != -1) {
            size--
            val ret = slotArray[targetIndex]
            slotArray[targetIndex] = null
            ret
        } else {
            null
        }
    }

    @Synchronized
    fun isSlotEmpty(slotIndex: Int): Boolean? {
        return if (slotIndex in 0 until slotCount) {
            slotArray[slotIndex] == null
        } else {
            null
        }
    }

    @Synchronized
    fun getItemInSlot(slotIndex: Int): Item<T>? {
        return if (slotIndex in 0 until slotCount) {
            slotArray[slotIndex]
        } else {
            null
        }
    }

    @Synchronized
    fun getLowestPriorityIndex(): Int {
        var lowestPriority = 0
        var targetIndex = -1
        for (i in 0 until slotCount) {
            val item = slotArray[i]
            if (item != null) {
                if (item.priority > lowestPriority) {
                    lowestPriority = item.priority
                    targetIndex = i
                }
            }
        }
        return targetIndex
    }

    @Synchronized
    fun isEmpty() = size == 0

    @Synchronized
    fun isFull() = size == slotCount

    @Synchronized
    override fun toString(): String {
        return "ItemSlot(slotCount=$slotCount, size=$size, slotArray=${slotArray.contentToString()})"
    }
}
